/*
 * Holds the state for an operator-precedence evaluator: an operand stack and an operator stack,
 * the operator characters, a pairwise comparison table, and the input string with its read
 * position and length.
 */
package unnamed;

public final class ExprParser {
    public StoryEngine context;
    IntStack operandStack = new IntStack(20);
    IntStack operatorStack = new IntStack(20);
    final String operators = new String("><=&|!()#");
    /**
     * Both rows and columns follow the character order of operators, nine by nine.
     */
    final byte[][] precedenceTable = new byte[][]{{62, 62, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 60, 60, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {60, 60, 62, 62, 62, 60, 60, 62, 62}, {62, 62, 62, 62, 62, 62, 60, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 61, 69}, {62, 62, 62, 62, 62, 62, 69, 62, 62}, {60, 60, 60, 60, 60, 60, 60, 69, 61}};
    String input;
    int position;
    int length;

    public ExprParser() {
    }

    public ExprParser(StoryEngine context) {
        this.context = context;
    }
}
