/*
 * Loads a map and its objects from a stream, moves sprites one tile at a time on each update, and
 * paints the tile map, markers and sprites. load reads the header, calls readLayers for the tile,
 * overlay and attribute layers and readZones for the zone polygons, builds one Sprite per object
 * plus a lead sprite, and then swaps the cached images. update advances the tile animations,
 * scrolls or re-centres the view through clampView, and steps each sprite's movement and frame
 * animation. paint draws relative to offsetX/offsetY. It redraws the whole buffered map only when
 * dirty or after a jump of more than one tile; otherwise it scrolls the buffer and fills in the
 * exposed edge strips. Each sprite is handed attrLayer through setMapData, and update writes tile
 * marks into sprite.mapData as sprites move.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends BaseScreen
{
	public int mapId;
	public int tilesetId = 0;
	public int mapWidth;
	public int mapHeight;
	/**
	 * Layer file format byte; values above 2 mean the file also carries an overlay layer.
	 */
	private int format;
	
	/**
	 * Row-major, mapWidth * mapHeight bytes, one tile index per cell; overlayLayer and attrLayer
	 * use the same layout.
	 */
	public byte[] tileLayer;
	public byte[] overlayLayer;
	public byte[] attrLayer;
	/**
	 * Each entry is a byte array whose element 0 is a frame duration in updates and whose
	 * remaining elements are the frames cycled through.
	 */
	public Vector animFrames = new Vector();
	/**
	 * Slot i + 1 holds the current frame of animation i; update never writes slot 0.
	 */
	private byte[] animIndex;
	
	public Object[] zones;
	
	/**
	 * Records of four shorts after a leading element; load copies shorts 2 to 4 of each record
	 * into tileRows.
	 */
	public short[] mapData;
	public byte[][] tileRows;
	public int spawnDelay;
	
	public boolean indoor;
	
	/**
	 * Interleaved x,y pairs, two shorts per object in load order.
	 */
	public short[] objectPositions;
	public Object[] objectData;
	public Vector sprites = new Vector(); //全部显示精灵
	
	/**
	 * Image ids requested by the previous load, kept so the next load can release the ones it no
	 * longer needs.
	 */
	private Vector pendingIds = new Vector();
	
	/**
	 * Screen position in pixels of the map's top-left corner; when the map is larger than the
	 * screen this stays between screen size minus map size and 0.
	 */
	public int offsetX;
	public int offsetY;
	public Sprite focusSprite;
	public boolean scrolling;
	public int scrollSpeed;
	
	/**
	 * Reused on every paint to hold the visible sprites in drawing order.
	 */
	private Vector drawQueue = new Vector();
	
	private int frameCounter;
	/**
	 * Target point for a scroll; update moves the view until this point sits at the screen centre.
	 */
	public int focusOffsetX;
	public int focusOffsetY;
	private int lastDx;
	private int lastDy;
	/**
	 * Offsets before the last clampView, compared by paint to decide between a full redraw and an
	 * incremental scroll.
	 */
	private int prevOffsetX;
	private int prevOffsetY;
	
	/**
	 * Forces paint to rebuild the whole buffered map on the next frame.
	 */
	public boolean dirty = true;
	private int lastPhase = 0;
	
	public GameMap(StoryEngine game)
	{
		super(game);
	}
	
	public final void onShowChanged(boolean visible)
	{
		// The buffer may be stale after the screen was hidden, so restart animations and force a
		// full redraw.
		if (visible)
		{
			frameCounter = 0;
			dirty = true;
		}
	}
	
	public final void load(DataInputStream in, int id, int x, int y, int dir)
	{
		int j;
		int k = 0;

		mapId = id;
		Vector ids = new Vector();
		try
		{
			// A first byte of 0 means the map has no tileset; otherwise the tileset is image id
			// byte + 2000.
			if ((j = in.readUnsignedByte()) > 0)
			{
				tilesetId = (j + 2000);
				ids.addElement(new Integer(tilesetId));
			}
			else
			{
				tilesetId = 0;
			}
			// The next byte picks the layer file, for example 7 opens "/mapdata/7.map".
			SaveManager.openResource("/mapdata/", new StringBuffer().append(in.readUnsignedByte()).append(".map").toString());
			readLayers(SaveManager.reader);
			SaveManager.closeResource();

			System.gc();

			// Entry n of tileRows takes mapData[4n+2], [4n+3] and [4n+4]; a length of 9 gives two
			// entries from indices 2-4 and 6-8.
			mapData = SaveManager.readShortArray(in);
			if (mapData != null)
			{	
				tileRows = new byte[3][(mapData.length - 1) / 4];
				for (int n=0;n<this.tileRows[0].length;n++)
				{
					tileRows[0][n] = ((byte)mapData[(n<<2) + 2]);
					tileRows[1][n] = ((byte)mapData[(n<<2) + 3]);
					tileRows[2][n] = ((byte)mapData[(n<<2) + 4]);
				}
			}
			
			this.indoor = in.readBoolean();
			this.zones = readZones(in);
			
			// Any exception in this block ends parsing where it happened, but the close, image
			// swap and effect loading below still run.
			objectData = SaveManager.readStringArray(in);
			j = in.readInt();
			this.objectPositions = new short[j << 1];
			for (k = 0; k < j; k++)
			{
				byte sprite_state = in.readByte();
				String movetype = SaveManager.readString(in);
				short sprite_posx = in.readShort();
				this.objectPositions[k << 1] = sprite_posx;
				short sprite_posy = in.readShort();
				this.objectPositions[(k << 1) + 1] = sprite_posy;
				byte touchrange = in.readByte();
				byte movestep = in.readByte();
				byte speed = in.readByte();
				byte fightpro = in.readByte();
				ShapeTable shape = Database.getShape(SaveManager.readString(in));
				// Object images are stored as a string id offset by 1000, so "5" becomes image
				// 1000 + 5.
				int imageId = 1000 + Integer.parseInt(SaveManager.readString(in));
				ids.addElement(new Integer(imageId));
				Mover mover = Database.getController(SaveManager.readString(in));
				CircularQueue move_queue = SaveManager.readRow(in);
				byte touchaction = in.readByte();
				Object[] touchtarget = SaveManager.readStringArray(in);

				Sprite sprite = new Sprite(sprite_state, movetype, sprite_posx, sprite_posy, touchrange, movestep, speed, fightpro, shape, imageId, mover, move_queue, touchaction, touchtarget);
				
				sprite.setMapData(mapWidth, mapHeight, attrLayer);
				sprites.addElement(sprite); //加入显示精灵
			}
			
			// While game.nfPending is set, the lead sprite uses image id 1099 instead of
			// game.playerSpriteId.
			k = game.nfPending ? 1099 : game.playerSpriteId;
			
			Sprite leadSprite = new Sprite(0, ((Character)game.players.elementAt(0)).name, x, y, (byte)dir, (byte)0, game.speedLevel, (byte)2, Database.getShape(game.animationName), k, Database.getController("manual"), null, (byte)0, null);
			
			leadSprite.setMapData(mapWidth, mapHeight, attrLayer);
			leadSprite.dirty = true;
			sprites.addElement(leadSprite);
			this.focusSprite = leadSprite;
			// Positions the view on the lead sprite before the first frame.
			this.centerOnFocus();
		}
		catch (Exception e) {	}
		try
		{
			in.close();
		}
		catch (IOException e) {}

		System.gc();
		resetSpawnDelay();
		frameCounter = 0;

		dirty = true;
		// Release every image from the previous map that this map does not request; j-- makes sure
		// the element shifted into slot j is checked next.
		for (j = 0; j < this.pendingIds.size(); j++) {
			if (ids.indexOf(this.pendingIds.elementAt(j)) == -1)
			{
				Database.releaseImage(((Integer)this.pendingIds.elementAt(j)).intValue());
				this.pendingIds.removeElementAt(j--);
			}
		}
		System.gc();
		// Request each id this map needs through Database.getImage and record it, without
		// duplicates, for the next load to compare against.
		for (j = 0; j < ids.size(); j++)
		{
			Integer imageId;
			Database.getImage((imageId = (Integer)ids.elementAt(j)).intValue());
			if (this.pendingIds.indexOf(imageId) == -1) this.pendingIds.addElement(imageId);
		}
		// A map without mapData clears the Database caches instead of loading effect.bin.
		if (mapData != null)
		{
			SaveManager.openResource("/", "effect.bin");
			Database.loadEffects(SaveManager.reader);
			SaveManager.closeResource();
		}
		else
		{
			Database.clearAll();
		}
		System.gc();
	}
	
	/**
	 * Reads width, height and format, then the tile layer, an optional overlay layer and the
	 * attribute layer, then the tile animations. This method closes the stream itself.
	 */
	private void readLayers(DataInputStream in)
	{
		try
		{
			mapWidth = in.readInt();
			mapHeight = in.readInt();
			format = in.readByte();
			int i = mapWidth * mapHeight;
			tileLayer = new byte[i];
			in.readFully(tileLayer, 0, i);
			if (format > 2)
			{
				overlayLayer = new byte[i];
				in.readFully(overlayLayer, 0, i);
			}
			attrLayer = new byte[i];
			in.readFully(attrLayer, 0, i);
			
			byte j;
			// An animation count of 0 or less leaves animFrames and animIndex as they were.
			if ((j = in.readByte()) > 0)
			{
				this.animFrames.removeAllElements();
				animIndex = new byte[j + 1];
				for (int k = 0; k < j; k++)
				{
					// A length byte n is followed by n + 1 bytes: the duration and then n frames.
					byte[] frames = new byte[in.readByte() + 1];
					for (int m = 0; m < frames.length; m++)
					{ 
						frames[m] = in.readByte();
					}
					this.animFrames.addElement(frames);
				}
			}
			in.close();
		}
		catch (Exception e) { }
	}
	
	/**
	 * Reads a zone string and splits it into zones, each a Pair of polygon points and a script.
	 * Zones are split on '$' and their fields on '#'; field 0 holds points split on '/' with x,y
	 * split on ','; field 1 holds commands split on ';' with arguments split on ' '. For example
	 * "1,2/3,4#a b;c" gives points {1,2} and {3,4}. A null or empty string returns null.
	 */
	private static Object[] readZones(DataInputStream in)
	{
		String str;
		if (((str = SaveManager.readString(in)) != null) && (str.length() > 0))
		{
			Object[] parts;
			int i;
			Object[] zones = new Object[i = (parts = SaveManager.splitNested(str, '$', '#')).length];
			for (int j = 0; j < i; j++)
			{
				Object[] coords;
				Object[] points = new Object[(coords = SaveManager.splitNested(((String[])parts[j])[0], '/', ',')).length];
				for (int k = 0; k < coords.length; k++)
				{
					String[] xy;
					short[] point;
					(point = new short[2])[0] = (short) Integer.parseInt((xy = (String[])coords[k])[0]);
					point[1] = (short) Integer.parseInt(xy[1]);
					points[k] = point;
				}
				Object[] script = SaveManager.splitNested(((String[])parts[j])[1], ';', ' ');
				zones[j] = new Pair(points, script);
			}
			return zones;
		}
		return null;
	}
	
	public final void resetSpawnDelay()
	{
		// The delay is 18 plus SaveManager.randomInt(6).
		spawnDelay = SaveManager.randomInt(6) + 18;
	}
	
	public final void addSprite(Sprite sprite)
	{
		// Adds the sprite only if it is not already in the list.
		if (this.sprites.indexOf(sprite) < 0) this.sprites.addElement(sprite);
	}
	
	/**
	 * Returns the first sprite with the given typeId, or null if none matches.
	 */
	public final Sprite findSprite(int typeId)
	{
		for (int i = 0; i < this.sprites.size(); i++)
		{
			Sprite sprite;
			if ((sprite = (Sprite)this.sprites.elementAt(i)).typeId == typeId) return sprite;
		}
		return null;
	}
	
	public final void setAllVisible(boolean visible)
	{
		// Despite the name, this sets collidable, which update checks before moving a sprite;
		// frame animation still runs when it is false.
		for (int i = 0; i < this.sprites.size(); i++) ((Sprite)this.sprites.elementAt(i)).collidable = visible;
	}
	
	/**
	 * Tiles are 16 pixels, so the map spans mapWidth << 4 pixels. A map narrower than the screen
	 * is centred; otherwise the offset is shifted and clamped to [screen - map, 0]. For example,
	 * with a 176-pixel screen, a 20-tile map is clamped to [-144, 0] and a 10-tile map gets
	 * offsetX 8.
	 */
	private void clampView(int dx, int dy)
	{
		int i = GameConfig.width;
		int j = GameConfig.height;
		this.prevOffsetX = this.offsetX;
		this.prevOffsetY = this.offsetY;
		int k;
		if ((k = this.mapWidth << 4) <= i)
		{
			this.offsetX = ((i - k) / 2);
		}
		else
		{
			this.offsetX += dx;
			if (this.offsetX > 0) this.offsetX = 0;
			if (this.offsetX + k < i) this.offsetX = (i - k);
		}
		if ((k = this.mapHeight << 4) <= j)
		{
			this.offsetY = ((j - k) / 2);
		}
		else
		{
			this.offsetY += dy;
			if (this.offsetY > 0) this.offsetY = 0;
			if (this.offsetY + k < j) this.offsetY = (j - k);
		}
	}
	
	/**
	 * Works out the shift that puts the point 11 and 16 pixels into the focus sprite's tile at the
	 * screen centre, and applies it through clampView only when it is non-zero.
	 */
	private void centerOnFocus()
	{
		int i = GameConfig.width / 2 - this.offsetX - this.focusSprite.pixelX - 11;
		int j = GameConfig.height / 2 - this.offsetY - this.focusSprite.pixelY - 16;
		if ((i != 0) || (j != 0)) clampView(i, j);
	}
	
	public final void update()
	{
		Mover mover;
		// Frame index = frameCounter / duration mod frame count, plus 1; with frames {4,10,11,12}
		// and frameCounter 9, 9/4 = 2, 2 % 3 = 2, so the value is 12.
		if (this.animIndex != null) for (int i = 0; i < this.animFrames.size(); i++)
			{
				byte[] frames = (byte[])this.animFrames.elementAt(i);
				this.animIndex[i + 1] = frames[(this.frameCounter / frames[0] % (frames.length - 1) + 1)];
			}
		this.frameCounter += 1;
		if (this.scrolling)
		{
			boolean arrived = true;
			// Remaining distance from the view centre to the scroll target.
			int dx = GameConfig.width / 2 - this.offsetX - this.focusOffsetX;
			int dy = GameConfig.height / 2 - this.offsetY - this.focusOffsetY;
			if (this.scrollSpeed > 0)
			{
				//目标未变且未到达时，按限速沿目标方向移动一步
				if (((this.lastDx != dx) || (this.lastDy != dy)) && ((dx != 0) || (dy != 0)))
				{
					int stepX;
					int stepY;
					// Moves along the longer axis by at most scrollSpeed and scales the other axis
					// to match; dx=-40, dy=10, speed 8 gives stepX=-8 and stepY=10*-8/-40=2.
					if (Math.abs(dx) >= Math.abs(dy))
					{
						stepX = Math.abs(dx) > this.scrollSpeed ? SaveManager.sign(dx) * this.scrollSpeed : dx;
						stepY = dy * stepX / dx;
					}
					else
					{
						stepY = Math.abs(dy) > this.scrollSpeed ? SaveManager.sign(dy) * this.scrollSpeed : dy;
						stepX = dx * stepY / dy;
					}
					this.clampView(stepX, stepY);
					// If clamping stops the view, the next frame sees the same dx,dy, skips the
					// step and treats the scroll as arrived.
					this.lastDx = dx;
					this.lastDy = dy;
					arrived = false;
				}
			}
			else
			{
				// Without a speed limit the view jumps to the target and arrives in the same
				// frame.
				this.clampView(dx, dy);
			}
			if (arrived)
			{
				this.scrolling = false;
				// Each finished scroll decrements game.busyCount once.
				game.busyCount -= 1;
			}
		}
		else if(this.focusSprite != null) 
			this.centerOnFocus();
		
		for (int i = 0; i < this.sprites.size(); i++)
		{
			Sprite sprite;
			moveStep:
			if (((sprite = (Sprite)this.sprites.elementAt(i)).collidable) && (sprite.mover != null))
			{
				mover = sprite.mover;
				//当前一格走完
				if (sprite.stepping && --sprite.stepTimer < 0)
				{
					sprite.stepping = false;
					mover.release(sprite);
				}
				if (!sprite.stepping)
				{
					if (sprite.turnPending)
					{
						sprite.lastRotation = sprite.baseRotation;
						sprite.setType(sprite.turnDirection);
						mover.canvas.pushCommand(sprite.extras, false);
						sprite.turnPending = false;
						// A turn takes the whole frame; breaking out also skips the pixel advance
						// below.
						break moveStep;
					}
					if (sprite.lastRotation != -1)
					{
						sprite.setType(sprite.lastRotation);
						sprite.lastRotation = -1;
					}
					sprite.spriteH = 0;
					sprite.spriteW = 0;
					mover.tileCode = -1;
					// The mover is ticked only when no steps are queued, and is then disabled
					// until a frame with no key pressed.
					if (sprite.delay <= 0)
					{
						mover.tick(sprite);
						mover.enabled = false;
					}
					if (sprite.delay > 0)
					{
						sprite.stepping = true;
						// A step moves shapeIndex pixels per frame over 16 / shapeIndex frames;
						// with shapeIndex 4 the timer starts at 3 and the sprite moves 4 pixels in
						// each of 4 frames.
						sprite.stepTimer = (short) (16 / sprite.shapeIndex - 1);
						// Rotations 0 to 3 try the cell above, right, below and left of the
						// current one.
						switch (sprite.baseRotation)
						{
							case 0:
								if (mover.canMove(sprite, sprite.boundRight, sprite.boundBottom - 1))
								{
									sprite.boundBottom--;
									sprite.spriteH = (short) -sprite.shapeIndex;
								}
								break;
							case 1:
								if (mover.canMove(sprite, sprite.boundRight + 1, sprite.boundBottom))
								{
									sprite.boundRight++;
									sprite.spriteW = (short) sprite.shapeIndex;
								}
								break;
							case 2:
								if (mover.canMove(sprite, sprite.boundRight, sprite.boundBottom + 1))
								{
									sprite.boundBottom++;
									sprite.spriteH = (short) sprite.shapeIndex;
								}
								break;
							case 3:
								if (mover.canMove(sprite, sprite.boundRight - 1, sprite.boundBottom))
								{
									sprite.boundRight--;
									sprite.spriteW = (short) -sprite.shapeIndex;
								}
								break;
							default:
								break;
						}
						if (sprite.spriteW == 0 && sprite.spriteH == 0)
						{
							// A blocked step still uses up one queued step, unless the rotation is
							// below 4 and mover.checkEdge returns true.
							if (sprite.baseRotation >= 4 || !mover.checkEdge(sprite, mover.tileCode))
							{
								sprite.delay--;
							}
						}
						else
						{
							//还原旧格属性，并在新格上标记精灵
							sprite.mapData[sprite.boundTop * sprite.mapX + sprite.boundLeft] = (byte) sprite.velY;
							// boundLeft/boundTop is the cell being left and boundRight/boundBottom
							// the cell being entered. The old cell gets back the attribute saved
							// in velY, the new cell's attribute is saved, and typeId + 10 is
							// written as the new cell's mark.
							sprite.velY = (short) sprite.mapData[sprite.boundBottom * sprite.mapX + sprite.boundRight];
							sprite.mapData[sprite.boundBottom * sprite.mapX + sprite.boundRight] = (byte) (sprite.typeId + 10);
							sprite.boundLeft = sprite.boundRight;
							sprite.boundTop = sprite.boundBottom;
							sprite.delay--;
						}
					}
				}
				if (mover.enabled)
				{
					// While enabled, a key that matches the current facing (2, 5, 3, 4 for
					// rotations 0 to 3) sets flipY once.
					if (!sprite.flipY)
					{
						byte key = KeyState.findPressedKey();
						switch (sprite.baseRotation)
						{
							case 0:
								if (key == 2)
								{
									sprite.flipY = true;
								}
								break;
							case 1:
								if (key == 5)
								{
									sprite.flipY = true;
								}
								break;
							case 2:
								if (key == 3)
								{
									sprite.flipY = true;
								}
								break;
							case 3:
								if (key == 4)
								{
									sprite.flipY = true;
								}
								break;
							default:
								break;
						}
					}
				}
				else
				{
					mover.enabled = KeyState.findPressedKey() < 0;
				}
				if (sprite.spriteW != 0 || sprite.spriteH != 0)
				{
					sprite.pixelX += sprite.spriteW;
					sprite.pixelY += sprite.spriteH;
				}
			}
			if (sprite.shapes != null) //更改sprite图形
			{
				ShapeTable move_shape;
				Sprite move_sprite;
				short[] move_layer;
				// The frame advances once every animSpeed updates, and only for animations with
				// more than one frame (layer[2]).
				if (((move_layer = (short[]) (move_shape = sprite.shapes).shapes.get((move_sprite = sprite).position)) != null) && (move_layer[2] > 1) && ((move_sprite.bonus += 1) >= move_sprite.animSpeed)) //精灵帧递增
				{	
					move_sprite.bonus = 0;
					move_sprite.stepCount = ((byte)(move_sprite.stepCount + move_sprite.frame));
					// Ping-pong mode: stepCount runs up to the last frame, reverses, and back at 0
					// turns forward again; with 3 frames the sequence is 0,1,2,1,0,1. The continue
					// keeps the backward direction.
					if (move_layer[4] != 0)//循环
					{
						if (move_sprite.stepCount >= move_layer[2] - 1)
						{
							move_sprite.stepCount = ((byte)(move_layer[2] - 1));
							move_sprite.frame = -1;
						}
						if (move_sprite.stepCount > 0) continue;
						move_sprite.stepCount = 0;
					}
					else
					{
						if (move_sprite.stepCount >= move_layer[2]) move_sprite.stepCount = 0;
					}
					move_sprite.frame = 1;
				}
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		int k;
		int j;
        int i = GameConfig.width;
        j = GameConfig.height;
        k = (lastPhase + 1) % 2;
        
		if (game.imageMapId < 0)
		{
			if (tilesetId != 0)
			{
				TileSheet tiles;
				if ((tiles = Database.getImage(tilesetId)) != null)
				{
					int startCol;
					// Visible tile range from the offset; with offsetX -40, a 176-pixel screen and
					// a 30-tile map, startCol = 2 and endCol = 30 - (448 - 176) / 16 + 1 = 14.
					if ((startCol = (0 - offsetX) / 16) < 0) startCol = 0;
					int endCol;
					if ((endCol = mapWidth - ((mapWidth - startCol << 4) - i) / 16 + 1) > mapWidth) endCol = mapWidth;
					int startRow;
					if ((startRow = (0 - offsetY) / 16) < 0) startRow = 0;
					int endRow;
					if ((endRow = mapHeight - ((mapHeight - startRow << 4) - j) / 16 + 1) > mapHeight) endRow = mapHeight;
					// The edge fill below only covers two tiles, so a shift of more than 16 pixels
					// forces a full redraw.
					if ((Math.abs(prevOffsetX - offsetX) > 16) || (Math.abs(prevOffsetY - offsetY) > 16)) dirty = true;
					if (dirty)
					{
						Screen.clearBuffer();
						Screen.drawTileMap(tiles, tileLayer, offsetX, offsetY, mapWidth, startCol, startRow, endCol, endRow);
						if (overlayLayer != null) Screen.drawTileMap(tiles, overlayLayer, offsetX, offsetY, mapWidth, startCol, startRow, endCol, endRow);
						dirty = false;
					}
					else
					{
						int dx = offsetX - prevOffsetX;
						int dy = offsetY - prevOffsetY;
						
						// After the buffer is scrolled, a negative dx exposes the right edge and a
						// positive dx the left edge, and likewise for dy; each case redraws two
						// strips plus the overlay over them.
						Screen.scroll(dx, dy);
						
						//补需要补的地图条
						if (dx < 0)
						{
							Screen.drawTileStrip(tiles, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, endCol - 1);//右边补两列
							Screen.drawTileStrip(tiles, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, endCol - 2);
							if (overlayLayer != null) Screen.drawTileMap(tiles, overlayLayer, offsetX, offsetY, mapWidth, endCol - 2, startRow, endCol, endRow);
						}
						if (dx > 0)
						{
							Screen.drawTileStrip(tiles, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, startCol);//左边补两列
							Screen.drawTileStrip(tiles, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, startCol + 1);
							if (overlayLayer != null) Screen.drawTileMap(tiles, overlayLayer, offsetX, offsetY, mapWidth, startCol, startRow, startCol + 2, endRow);
						}
						if (dy < 0)
						{
							Screen.drawTileStrip(tiles, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, endRow - 1);//下面补两行
							Screen.drawTileStrip(tiles, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, endRow - 2);
							if (overlayLayer != null) Screen.drawTileMap(tiles, overlayLayer, offsetX, offsetY, mapWidth, startCol, endRow - 2, endCol, endRow);
						}
						if (dy > 0)
						{
							Screen.drawTileStrip(tiles, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, startRow);//上面补两行
							Screen.drawTileStrip(tiles, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, startRow + 1);
							if (overlayLayer != null) Screen.drawTileMap(tiles, overlayLayer, offsetX, offsetY, mapWidth, startCol, startRow, endCol, startRow + 2);
						}
					}
					prevOffsetX = offsetX;
					prevOffsetY = offsetY;
				}
			}
			else if (dirty)
			{
				Screen.clearBuffer();
				dirty = false;
			}
			Screen.drawScrolled(g, 0, 0, GameConfig.width, GameConfig.height);
			lastPhase = k;
		}
		else
		{
			// With an image map, the screen is cleared to black and the backdrop is drawn at the
			// map offset instead of tiles.
			g.setClip(0, 0, i, j);
			g.setColor(0);
			g.fillRect(0, 0, i, j);
			TileSheet backdrop;
			if ((backdrop = Database.getImage(game.imageMapId)) != null) backdrop.drawAt(g, offsetX, offsetY);
		}
		Vector spawns = game.pendingMarks;
		
		// Marker images cycle through three frames, each shown for three updates.
		int frame = frameCounter / 3 % 3;

		// pendingMarks holds groups of four Integers: layer, image id (offset by 3000), tile x,
		// tile y. Layers up to 50 are drawn under the sprites, and each is centred on its tile and
		// bottom-aligned to it.
		for (int i1 = 0; i1 < spawns.size(); i1 += 4)
			if (((Integer)spawns.elementAt(i1)).intValue() <= 50)//画下层
			{
				int spawnId = ((Integer)spawns.elementAt(i1 + 1)).intValue();
				int spawnX = ((Integer)spawns.elementAt(i1 + 2)).intValue();
				int spawnY = ((Integer)spawns.elementAt(i1 + 3)).intValue();
				TileSheet tiles = Database.getImage(3000 + spawnId);
				tiles.drawFrame(g, frame, this.offsetX + (spawnX << 4) - (tiles.getFrameWidth() - 16) / 2, this.offsetY + (spawnY << 4) + 16 - tiles.getFrameHeight());
			}
		this.drawQueue.removeAllElements();
		
		for (int n = 0; n < this.sprites.size(); n++) //装入列队在画
		{
			Sprite sprite = (Sprite)this.sprites.elementAt(n);
			TileSheet tiles = Database.getImage(sprite.imageId);
			int frameW = tiles.getFrameWidth();
			int frameH = tiles.getFrameHeight();
			int drawX = this.offsetX + sprite.pixelX + sprite.originX - (frameW - 16) / 2;
			int drawY = this.offsetY + sprite.pixelY + sprite.originY - frameH + 16;
			// Only sprites whose frame rectangle overlaps the screen are queued.
			if ((drawX > -frameW) && (drawX < i) && (drawY > -frameH) && (drawY < j))
			{
				int pos;
				Sprite queued;
				// Insertion sort: unlocked sprites go by ascending pixelY with ties after the
				// sprites already queued, and locked sprites go after all unlocked ones by
				// ascending pixelX, so locked sprites are drawn last.
				for (pos = 0; (pos < this.drawQueue.size()) && ((queued = (Sprite)this.drawQueue.elementAt(pos)).locked || sprite.locked || queued.pixelY <= sprite.pixelY) && ((!queued.locked) || (!sprite.locked) || queued.pixelX <= sprite.pixelX) && ((!queued.locked) || (sprite.locked)); pos++) {}
				this.drawQueue.insertElementAt(sprite, pos);
			}
		}
		for (int i1 = 0; i1 < this.drawQueue.size(); i1++)
		{
			//画需要显示的地面上的图形
			Sprite sprite = (Sprite)drawQueue.elementAt(i1);//drawQueue显示精灵
			int baseX = this.offsetX;
			int baseY = this.offsetY;
			if ((sprite.visible) && (sprite.shapes != null))
			{
				ShapeTable shape = sprite.shapes;
				short[] layer = (short[]) shape.shapes.get(sprite.position);
				TileSheet tiles = Database.getImage(sprite.imageId);
				if ((layer != null) && (tiles != null))
				{
					// The "1*1*1" layout takes its frame from animSpeed - 1; other layouts start
					// at layer[3] and add the current stepCount.
					int frameIndex = shape.layout.equals("1*1*1") ? sprite.animSpeed - 1 : layer[3] + sprite.stepCount;
                    tiles.drawFrame(g, frameIndex, baseX + sprite.pixelX + sprite.originX - (tiles.getFrameWidth() - 16) / 2, baseY + sprite.pixelY + sprite.originY - tiles.getFrameHeight() + 16);
				}
			}
		}
		// Markers with layer above 50 are drawn over the sprites.
		for (int i1 = 0; i1 < spawns.size(); i1 += 4)//画上层
			if (((Integer)spawns.elementAt(i1)).intValue() > 50)
			{
				int spawnId = ((Integer)spawns.elementAt(i1 + 1)).intValue();
				int spawnX = ((Integer)spawns.elementAt(i1 + 2)).intValue();
				int spawnY = ((Integer)spawns.elementAt(i1 + 3)).intValue();
				TileSheet tiles = Database.getImage(3000 + spawnId);
				tiles.drawFrame(g, frame, this.offsetX + (spawnX << 4) - (tiles.getFrameWidth() - 16) / 2, this.offsetY + (spawnY << 4) + 16 - tiles.getFrameHeight());
			}

		Sprite focus;
		// The footer is drawn only while the typeId-0 sprite exists and is both collidable and
		// dirty.
		if (((focus = findSprite(0)) != null) && (focus.collidable) && (focus.dirty))
		{
			Screen.drawFooter(g);
		}
		// With game.nfOpen and game.nfPending both set, a fixed status text is drawn at the
		// top-left in Screen.textColor.
		if ((game.nfOpen) && (game.nfPending))
		{
			g.setClip(0, 0, GameConfig.width, GameConfig.height);
			g.setColor(Screen.textColor);
			Screen.drawString(g, "\u4e0d\u9047\u654c\u72b6\u6001\u4e2d", 1, 1, false);
		}
	}
}
