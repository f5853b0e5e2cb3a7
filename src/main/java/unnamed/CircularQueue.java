package unnamed;

public final class CircularQueue {
     /**
      * Queued items sit from head onward and wrap past the end of the array, and dequeue sets each
      * emptied slot to null.
      */
     public Object[] items;
     public int head;
     private int tail;
     public int clearCount;
     public int size;

     public CircularQueue(int capacity) {
          if (capacity >= 1) {
               this.items = new Object[capacity];
          } else {
               throw new RuntimeException();
          }
     }

     /**
      * Every element counts as queued, so the queue starts full with head and tail at 0 and keeps
      * the caller's array itself.
      */
     public CircularQueue(Object[] items) {
          if (items != null) {
               this.items = items;
               this.size = items.length;
          } else {
               throw new RuntimeException();
          }
     }

     public final void enqueue(Object item) {
          int nextTail = (this.tail + 1) % this.items.length;
          // Fullness is judged by size because head equals tail both when the queue is empty and
          // when it is full.
          if (this.size < this.items.length) {
               this.items[this.tail] = item;
               this.tail = nextTail;
               this.size++;
          } else {
               throw new RuntimeException();
          }
     }

     public final Object dequeue() {
          int nextHead = (this.head + 1) % this.items.length;
          if (this.size > 0) {
               Object item = this.items[this.head];
               // Clearing the slot drops the queue's reference to the removed item.
               this.items[this.head] = null;
               this.head = nextHead;
               this.size--;
               return item;
          } else {
               throw new RuntimeException();
          }
     }

     public final Object peek(int offset) {
          // The offset counts from head and wraps, so with capacity 4, head 3 and offset 2 this
          // reads index 1.
          return this.items[(offset + this.head) % this.items.length];
     }

     public final void clear() {
          // Dequeuing each item nulls every occupied slot before the indices are reset.
          while(this.size > 0) {
               this.dequeue();
          }

          this.size = 0;
          this.clearCount = 0;
          this.head = this.tail = 0;
     }
}
