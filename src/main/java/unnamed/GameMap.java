package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends BaseScreen
{
	public int mapId;
	public int musicId = 0;
	public int mapWidth;
	public int mapHeight;
	private int format;
	
	public byte[] tileLayer;
	public byte[] overlayLayer;
	public byte[] attrLayer;
	public Vector animFrames = new Vector();
	private byte[] animIndex;
	
	public Object[] zones;
	
	public short[] mapData;
	public byte[][] tileRows;
	public int spawnDelay;
	
	public boolean indoor;
	
	public short[] objectPositions;
	public Object[] objectData;
	public Vector sprites = new Vector(); //全部显示精灵
	
	private Vector pendingIds = new Vector();
	
	public int offsetX;
	public int offsetY;
	public Sprite focusSprite;
	public boolean scrolling;
	public int scrollSpeed;
	
	private Vector drawQueue = new Vector();
	
	private int frameCounter;
	public int focusOffsetX;
	public int focusOffsetY;
	private int lastDx;
	private int lastDy;
	private int prevOffsetX;
	private int prevOffsetY;
	
	public boolean dirty = true;
	private int lastPhase = 0;
	
	public GameMap(StoryEngine game)
	{
		super(game);
	}
	
	public final void onShowChanged(boolean paramBoolean)
	{
		if (paramBoolean)
		{
			frameCounter = 0;
			dirty = true;
		}
	}
	
	public final void load(DataInputStream paramDataInputStream, int paramMapID, int paramX, int paramY, int paramSpriteX)
	{
		int j;
		int k = 0;

		mapId = paramMapID;
		Vector ids = new Vector();
		try
		{
			if ((j = paramDataInputStream.readUnsignedByte()) > 0)
			{
				musicId = (j + 2000);
				ids.addElement(new Integer(musicId));
			}
			else
			{
				musicId = 0;
			}
			SaveManager.openResource("/mapdata/", new StringBuffer().append(paramDataInputStream.readUnsignedByte()).append(".map").toString());
			readLayers(SaveManager.reader);
			SaveManager.closeResource();

			System.gc();

			mapData = SaveManager.readShortArray(paramDataInputStream);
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
			
			this.indoor = paramDataInputStream.readBoolean();
			this.zones = readZones(paramDataInputStream);
			
			objectData = SaveManager.readStringArray(paramDataInputStream);
			j = paramDataInputStream.readInt();
			this.objectPositions = new short[j << 1];
			for (k = 0; k < j; k++)
			{
				byte sprite_state = paramDataInputStream.readByte();
				String movetype = SaveManager.readString(paramDataInputStream);
				short sprite_posx = paramDataInputStream.readShort();
				this.objectPositions[k << 1] = sprite_posx;
				short sprite_posy = paramDataInputStream.readShort();
				this.objectPositions[(k << 1) + 1] = sprite_posy;
				byte touchrange = paramDataInputStream.readByte();
				byte movestep = paramDataInputStream.readByte();
				byte speed = paramDataInputStream.readByte();
				byte fightpro = paramDataInputStream.readByte();
				ShapeTable shape = Database.getShape(SaveManager.readString(paramDataInputStream));
				int score = 1000 + Integer.parseInt(SaveManager.readString(paramDataInputStream));
				ids.addElement(new Integer(score));
				Mover move_level = Database.getController(SaveManager.readString(paramDataInputStream));
				CircularQueue move_queue = SaveManager.readRow(paramDataInputStream);
				byte touchaction = paramDataInputStream.readByte();
				Object[] touchtarget = SaveManager.readStringArray(paramDataInputStream);

				Sprite sprite = new Sprite(sprite_state, movetype, sprite_posx, sprite_posy, touchrange, movestep, speed, fightpro, shape, score, move_level, move_queue, touchaction, touchtarget);
				
				sprite.setMapData(mapWidth, mapHeight, attrLayer);
				sprites.addElement(sprite); //加入显示精灵
			}
			
			k = game.nfPending ? 1099 : game.playerSpriteId;
			
			Sprite leadSprite = new Sprite(0, ((Character)game.players.elementAt(0)).name, paramX, paramY, (byte)paramSpriteX, (byte)0, game.speedLevel, (byte)2, Database.getShape(game.animationName), k, Database.getController("manual"), null, (byte)0, null);
			
			leadSprite.setMapData(mapWidth, mapHeight, attrLayer);
			leadSprite.dirty = true;
			sprites.addElement(leadSprite);
			this.focusSprite = leadSprite;
			this.centerOnFocus();
		}
		catch (Exception localException1) {	}
		try
		{
			paramDataInputStream.close();
		}
		catch (IOException localIOException) {}

		System.gc();
		resetSpawnDelay();
		frameCounter = 0;

		dirty = true;
		for (j = 0; j < this.pendingIds.size(); j++) {
			if (ids.indexOf(this.pendingIds.elementAt(j)) == -1)
			{
				Database.releaseImage(((Integer)this.pendingIds.elementAt(j)).intValue());
				this.pendingIds.removeElementAt(j--);
			}
		}
		System.gc();
		for (j = 0; j < ids.size(); j++)
		{
			Integer localInteger;
			Database.getImage((localInteger = (Integer)ids.elementAt(j)).intValue());
			if (this.pendingIds.indexOf(localInteger) == -1) this.pendingIds.addElement(localInteger);
		}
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
	
	private void readLayers(DataInputStream paramDataInputStream)
	{
		try
		{
			mapWidth = paramDataInputStream.readInt();
			mapHeight = paramDataInputStream.readInt();
			format = paramDataInputStream.readByte();
			int i = mapWidth * mapHeight;
			tileLayer = new byte[i];
			paramDataInputStream.readFully(tileLayer, 0, i);
			if (format > 2)
			{
				overlayLayer = new byte[i];
				paramDataInputStream.readFully(overlayLayer, 0, i);
			}
			attrLayer = new byte[i];
			paramDataInputStream.readFully(attrLayer, 0, i);
			
			byte j;
			if ((j = paramDataInputStream.readByte()) > 0)
			{
				this.animFrames.removeAllElements();
				animIndex = new byte[j + 1];
				for (int k = 0; k < j; k++)
				{
					byte[] arrayOfByte = new byte[paramDataInputStream.readByte() + 1];
					for (int m = 0; m < arrayOfByte.length; m++)
					{ 
						arrayOfByte[m] = paramDataInputStream.readByte();
					}
					this.animFrames.addElement(arrayOfByte);
				}
			}
			paramDataInputStream.close();
		}
		catch (Exception localException) { }
	}
	
	private static Object[] readZones(DataInputStream paramDataInputStream)
	{
		String str;
		if (((str = SaveManager.readString(paramDataInputStream)) != null) && (str.length() > 0))
		{
			Object[] arrayOfObject2;
			int i;
			Object[] arrayOfObject1 = new Object[i = (arrayOfObject2 = SaveManager.splitNested(str, '$', '#')).length];
			for (int j = 0; j < i; j++)
			{
				Object[] arrayOfObject4;
				Object[] arrayOfObject3 = new Object[(arrayOfObject4 = SaveManager.splitNested(((String[])arrayOfObject2[j])[0], '/', ',')).length];
				for (int k = 0; k < arrayOfObject4.length; k++)
				{
					String[] arrayOfString;
					short[] arrayOfShort;
					(arrayOfShort = new short[2])[0] = (short) Integer.parseInt((arrayOfString = (String[])arrayOfObject4[k])[0]);
					arrayOfShort[1] = (short) Integer.parseInt(arrayOfString[1]);
					arrayOfObject3[k] = arrayOfShort;
				}
				Object[] arrayOfObject5 = SaveManager.splitNested(((String[])arrayOfObject2[j])[1], ';', ' ');
				arrayOfObject1[j] = new Pair(arrayOfObject3, arrayOfObject5);
			}
			return arrayOfObject1;
		}
		return null;
	}
	
	public final void resetSpawnDelay()
	{
		spawnDelay = SaveManager.randomInt(6) + 18;
	}
	
	public final void addSprite(Sprite paramSprite)
	{
		if (this.sprites.indexOf(paramSprite) < 0) this.sprites.addElement(paramSprite);
	}
	
	public final Sprite findSprite(int typeId)
	{
		for (int i = 0; i < this.sprites.size(); i++)
		{
			Sprite localStoryEngineSprite;
			if ((localStoryEngineSprite = (Sprite)this.sprites.elementAt(i)).typeId == typeId) return localStoryEngineSprite;
		}
		return null;
	}
	
	public final void setAllVisible(boolean paramBoolean)
	{
		for (int i = 0; i < this.sprites.size(); i++) ((Sprite)this.sprites.elementAt(i)).collidable = paramBoolean;
	}
	
	private void clampView(int paramInt1, int paramInt2)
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
			this.offsetX += paramInt1;
			if (this.offsetX > 0) this.offsetX = 0;
			if (this.offsetX + k < i) this.offsetX = (i - k);
		}
		if ((k = this.mapHeight << 4) <= j)
		{
			this.offsetY = ((j - k) / 2);
		}
		else
		{
			this.offsetY += paramInt2;
			if (this.offsetY > 0) this.offsetY = 0;
			if (this.offsetY + k < j) this.offsetY = (j - k);
		}
	}
	
	private void centerOnFocus()
	{
		int i = GameConfig.width / 2 - this.offsetX - this.focusSprite.pixelX - 11;
		int j = GameConfig.height / 2 - this.offsetY - this.focusSprite.pixelY - 16;
		if ((i != 0) || (j != 0)) clampView(i, j);
	}
	
	public final void update()
	{
		int j;
		GameMap localGameMap;
		Mover localMover;
		int m;
		if (this.animIndex != null) for (int i = 0; i < this.animFrames.size(); i++)
			{
				byte[] arrayOfByte = (byte[])this.animFrames.elementAt(i);
				j = i + 1;
				m = arrayOfByte[(this.frameCounter / arrayOfByte[0] % (arrayOfByte.length - 1) + 1)];
				this.animIndex[j] = ((byte)m);
			}
		this.frameCounter += 1;
		if (this.scrolling)
		{
			boolean bool = true;
			localGameMap = this;
			int offsetX = GameConfig.width / 2 - localGameMap.offsetX - localGameMap.focusOffsetX;
			int offsetY = GameConfig.height / 2 - localGameMap.offsetY - localGameMap.focusOffsetY;
			if (localGameMap.scrollSpeed > 0)
			{
				//目标未变且未到达时，按限速沿目标方向移动一步
				if (((localGameMap.lastDx != offsetX) || (localGameMap.lastDy != offsetY)) && ((offsetX != 0) || (offsetY != 0)))
				{
					int stepX;
					int stepY;
					if (Math.abs(offsetX) >= Math.abs(offsetY))
					{
						stepX = Math.abs(offsetX) > localGameMap.scrollSpeed ? SaveManager.sign(offsetX) * localGameMap.scrollSpeed : offsetX;
						stepY = offsetY * stepX / offsetX;
					}
					else
					{
						stepY = Math.abs(offsetY) > localGameMap.scrollSpeed ? SaveManager.sign(offsetY) * localGameMap.scrollSpeed : offsetY;
						stepX = offsetX * stepY / offsetY;
					}
					localGameMap.clampView(stepX, stepY);
					localGameMap.lastDx = offsetX;
					localGameMap.lastDy = offsetY;
					bool = false;
				}
			}
			else
			{
				localGameMap.clampView(offsetX, offsetY);
			}
			if (bool)
			{
				this.scrolling = false;
				game.busyCount -= 1;
			}
		}
		else if(this.focusSprite != null) 
			this.centerOnFocus();
		
		for (int i = 0; i < this.sprites.size(); i++)
		{
			Sprite localNPCSprite;
			moveStep:
			if (((localNPCSprite = (Sprite)this.sprites.elementAt(i)).collidable) && (localNPCSprite.level != null))
			{
				localMover = localNPCSprite.level;
				//当前一格走完
				if (localNPCSprite.stepping && --localNPCSprite.stepTimer < 0)
				{
					localNPCSprite.stepping = false;
					localMover.release(localNPCSprite);
				}
				if (!localNPCSprite.stepping)
				{
					if (localNPCSprite.turnPending)
					{
						localNPCSprite.lastRotation = localNPCSprite.baseRotation;
						localNPCSprite.setType(localNPCSprite.turnDirection);
						localMover.canvas.pushCommand(localNPCSprite.extras, false);
						localNPCSprite.turnPending = false;
						break moveStep;
					}
					if (localNPCSprite.lastRotation != -1)
					{
						localNPCSprite.setType(localNPCSprite.lastRotation);
						localNPCSprite.lastRotation = -1;
					}
					localNPCSprite.spriteH = 0;
					localNPCSprite.spriteW = 0;
					localMover.tileCode = -1;
					if (localNPCSprite.delay <= 0)
					{
						localMover.tick(localNPCSprite);
						localMover.enabled = false;
					}
					if (localNPCSprite.delay > 0)
					{
						localNPCSprite.stepping = true;
						localNPCSprite.stepTimer = (short) (16 / localNPCSprite.shapeIndex - 1);
						switch (localNPCSprite.baseRotation)
						{
							case 0:
								if (localMover.canMove(localNPCSprite, localNPCSprite.boundRight, localNPCSprite.boundBottom - 1))
								{
									localNPCSprite.boundBottom--;
									localNPCSprite.spriteH = (short) -localNPCSprite.shapeIndex;
								}
								break;
							case 1:
								if (localMover.canMove(localNPCSprite, localNPCSprite.boundRight + 1, localNPCSprite.boundBottom))
								{
									localNPCSprite.boundRight++;
									localNPCSprite.spriteW = (short) localNPCSprite.shapeIndex;
								}
								break;
							case 2:
								if (localMover.canMove(localNPCSprite, localNPCSprite.boundRight, localNPCSprite.boundBottom + 1))
								{
									localNPCSprite.boundBottom++;
									localNPCSprite.spriteH = (short) localNPCSprite.shapeIndex;
								}
								break;
							case 3:
								if (localMover.canMove(localNPCSprite, localNPCSprite.boundRight - 1, localNPCSprite.boundBottom))
								{
									localNPCSprite.boundRight--;
									localNPCSprite.spriteW = (short) -localNPCSprite.shapeIndex;
								}
								break;
							default:
								break;
						}
						if (localNPCSprite.spriteW == 0 && localNPCSprite.spriteH == 0)
						{
							if (localNPCSprite.baseRotation >= 4 || !localMover.checkEdge(localNPCSprite, localMover.tileCode))
							{
								localNPCSprite.delay--;
							}
						}
						else
						{
							//还原旧格属性，并在新格上标记精灵
							localNPCSprite.mapData[localNPCSprite.boundTop * localNPCSprite.mapX + localNPCSprite.boundLeft] = (byte) localNPCSprite.velY;
							localNPCSprite.velY = (short) localNPCSprite.mapData[localNPCSprite.boundBottom * localNPCSprite.mapX + localNPCSprite.boundRight];
							localNPCSprite.mapData[localNPCSprite.boundBottom * localNPCSprite.mapX + localNPCSprite.boundRight] = (byte) (localNPCSprite.typeId + 10);
							localNPCSprite.boundLeft = localNPCSprite.boundRight;
							localNPCSprite.boundTop = localNPCSprite.boundBottom;
							localNPCSprite.delay--;
						}
					}
				}
				if (localMover.enabled)
				{
					if (!localNPCSprite.flipY)
					{
						byte key = KeyState.findPressedKey();
						switch (localNPCSprite.baseRotation)
						{
							case 0:
								if (key == 2)
								{
									localNPCSprite.flipY = true;
								}
								break;
							case 1:
								if (key == 5)
								{
									localNPCSprite.flipY = true;
								}
								break;
							case 2:
								if (key == 3)
								{
									localNPCSprite.flipY = true;
								}
								break;
							case 3:
								if (key == 4)
								{
									localNPCSprite.flipY = true;
								}
								break;
							default:
								break;
						}
					}
				}
				else
				{
					localMover.enabled = KeyState.findPressedKey() < 0;
				}
				if (localNPCSprite.spriteW != 0 || localNPCSprite.spriteH != 0)
				{
					localNPCSprite.pixelX += localNPCSprite.spriteW;
					localNPCSprite.pixelY += localNPCSprite.spriteH;
				}
			}
			if (localNPCSprite.shapes != null) //更改sprite图形
			{
				ShapeTable move_shape;
				Sprite move_sprite;
				short[] move_layer;
				if (((move_layer = (short[]) (move_shape = localNPCSprite.shapes).shapes.get((move_sprite = localNPCSprite).position)) != null) && (move_layer[2] > 1) && ((move_sprite.bonus += 1) >= move_sprite.animSpeed)) //精灵帧递增
				{	
					move_sprite.bonus = 0;
					move_sprite.stepCount = ((byte)(move_sprite.stepCount + move_sprite.frame));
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
	
	public final void paint(Graphics paramGraphics)
	{
		int k;
		int j;
        int i = GameConfig.width;
        j = GameConfig.height;
        k = (lastPhase + 1) % 2;
        
		if (game.imageMapId < 0)
		{
			if (musicId != 0)
			{
				TileSheet localTileSet;
				if ((localTileSet = Database.getImage(musicId)) != null)
				{
					int startCol;
					if ((startCol = (0 - offsetX) / 16) < 0) startCol = 0;
					int endCol;
					if ((endCol = mapWidth - ((mapWidth - startCol << 4) - i) / 16 + 1) > mapWidth) endCol = mapWidth;
					int startRow;
					if ((startRow = (0 - offsetY) / 16) < 0) startRow = 0;
					int endRow;
					if ((endRow = mapHeight - ((mapHeight - startRow << 4) - j) / 16 + 1) > mapHeight) endRow = mapHeight;
					if ((Math.abs(prevOffsetX - offsetX) > 16) || (Math.abs(prevOffsetY - offsetY) > 16)) dirty = true;
					if (dirty)
					{
						Screen.clearBuffer();
						Screen.drawTileMap(localTileSet, tileLayer, offsetX, offsetY, mapWidth, startCol, startRow, endCol, endRow);
						if (overlayLayer != null) Screen.drawTileMap(localTileSet, overlayLayer, offsetX, offsetY, mapWidth, startCol, startRow, endCol, endRow);
						dirty = false;
					}
					else
					{
						int i4 = offsetX - prevOffsetX;
						int i5 = offsetY - prevOffsetY;
						
						Screen.scroll(i4, i5);
						
						//补需要补的地图条
						if (i4 < 0)
						{
							Screen.drawTileStrip(localTileSet, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, endCol - 1);//右边补两列
							Screen.drawTileStrip(localTileSet, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, endCol - 2);
							if (overlayLayer != null) Screen.drawTileMap(localTileSet, overlayLayer, offsetX, offsetY, mapWidth, endCol - 2, startRow, endCol, endRow);
						}
						if (i4 > 0)
						{
							Screen.drawTileStrip(localTileSet, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, startCol);//左边补两列
							Screen.drawTileStrip(localTileSet, false, tileLayer, offsetX, offsetY, mapWidth, startRow, endRow, startCol + 1);
							if (overlayLayer != null) Screen.drawTileMap(localTileSet, overlayLayer, offsetX, offsetY, mapWidth, startCol, startRow, startCol + 2, endRow);
						}
						if (i5 < 0)
						{
							Screen.drawTileStrip(localTileSet, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, endRow - 1);//下面补两行
							Screen.drawTileStrip(localTileSet, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, endRow - 2);
							if (overlayLayer != null) Screen.drawTileMap(localTileSet, overlayLayer, offsetX, offsetY, mapWidth, startCol, endRow - 2, endCol, endRow);
						}
						if (i5 > 0)
						{
							Screen.drawTileStrip(localTileSet, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, startRow);//上面补两行
							Screen.drawTileStrip(localTileSet, true, tileLayer, offsetX, offsetY, mapWidth, startCol, endCol, startRow + 1);
							if (overlayLayer != null) Screen.drawTileMap(localTileSet, overlayLayer, offsetX, offsetY, mapWidth, startCol, startRow, endCol, startRow + 2);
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
			Screen.drawScrolled(paramGraphics, 0, 0, GameConfig.width, GameConfig.height);
			lastPhase = k;
		}
		else
		{
			paramGraphics.setClip(0, 0, i, j);
			paramGraphics.setColor(0);
			paramGraphics.fillRect(0, 0, i, j);
			TileSheet localTileSet4;
			if ((localTileSet4 = Database.getImage(game.imageMapId)) != null) localTileSet4.drawAt(paramGraphics, offsetX, offsetY);
		}
		Vector spawns = game.pendingMarks;
		
		int frame = frameCounter / 3 % 3;

		for (int i1 = 0; i1 < spawns.size(); i1 += 4)
			if (((Integer)spawns.elementAt(i1)).intValue() <= 50)//画下层
			{
				int spawnId = ((Integer)spawns.elementAt(i1 + 1)).intValue();
				int spawnX = ((Integer)spawns.elementAt(i1 + 2)).intValue();
				int spawnY = ((Integer)spawns.elementAt(i1 + 3)).intValue();
				TileSheet localTileSet5 = Database.getImage(3000 + spawnId);
				localTileSet5.drawFrame(paramGraphics, frame, this.offsetX + (spawnX << 4) - (localTileSet5.getFrameWidth() - 16) / 2, this.offsetY + (spawnY << 4) + 16 - localTileSet5.getFrameHeight());
			}
		GameMap localGameMap3 = this;
		localGameMap3.drawQueue.removeAllElements();
		
		for (int n = 0; n < localGameMap3.sprites.size(); n++) //装入列队在画
		{
			Sprite localNPCSprite3 = (Sprite)localGameMap3.sprites.elementAt(n);
			TileSheet localTileSet6 = Database.getImage(localNPCSprite3.score);
			int frameW = localTileSet6.getFrameWidth();
			int frameH = localTileSet6.getFrameHeight();
			int drawX = localGameMap3.offsetX + localNPCSprite3.pixelX + localNPCSprite3.originX - (frameW - 16) / 2;
			int drawY = localGameMap3.offsetY + localNPCSprite3.pixelY + localNPCSprite3.originY - frameH + 16;
			if ((drawX > -frameW) && (drawX < i) && (drawY > -frameH) && (drawY < j))
			{
				int pos;
				Sprite queued;
				for (pos = 0; (pos < localGameMap3.drawQueue.size()) && ((queued = (Sprite)localGameMap3.drawQueue.elementAt(pos)).locked || localNPCSprite3.locked || queued.pixelY <= localNPCSprite3.pixelY) && ((!queued.locked) || (!localNPCSprite3.locked) || queued.pixelX <= localNPCSprite3.pixelX) && ((!queued.locked) || (localNPCSprite3.locked)); pos++) {}
				localGameMap3.drawQueue.insertElementAt(localNPCSprite3, pos);
			}
		}
		for (int i1 = 0; i1 < this.drawQueue.size(); i1++)
		{
			//画需要显示的地面上的图形
			Sprite local = (Sprite)drawQueue.elementAt(i1);//drawQueue显示精灵
			int baseX = localGameMap3.offsetX;
			int baseY = localGameMap3.offsetY;
			if ((local.visible) && (local.shapes != null))
			{
				ShapeTable localPlayerShapeSet6 = local.shapes;
				short[] localObject = (short[]) localPlayerShapeSet6.shapes.get(local.position);
				TileSheet localTileSet3 = Database.getImage(local.score);
				if ((localObject != null) && (localTileSet3 != null))
				{
					int frameIndex = localPlayerShapeSet6.layout.equals("1*1*1") ? local.animSpeed - 1 : localObject[3] + local.stepCount;
                    localTileSet3.drawFrame(paramGraphics, frameIndex, baseX + local.pixelX + local.originX - (localTileSet3.getFrameWidth() - 16) / 2, baseY + local.pixelY + local.originY - localTileSet3.getFrameHeight() + 16);
				}
			}
		}
		for (int i1 = 0; i1 < spawns.size(); i1 += 4)//画上层
			if (((Integer)spawns.elementAt(i1)).intValue() > 50)
			{
				int spawnId = ((Integer)spawns.elementAt(i1 + 1)).intValue();
				int spawnX = ((Integer)spawns.elementAt(i1 + 2)).intValue();
				int spawnY = ((Integer)spawns.elementAt(i1 + 3)).intValue();
				TileSheet localTileSet2 = Database.getImage(3000 + spawnId);
				localTileSet2.drawFrame(paramGraphics, frame, this.offsetX + (spawnX << 4) - (localTileSet2.getFrameWidth() - 16) / 2, this.offsetY + (spawnY << 4) + 16 - localTileSet2.getFrameHeight());
			}

		Sprite focus;
		if (((focus = findSprite(0)) != null) && (focus.collidable) && (focus.dirty))
		{
			Screen.drawFooter(paramGraphics);
		}
		if ((game.nfOpen) && (game.nfPending))
		{
			paramGraphics.setClip(0, 0, GameConfig.width, GameConfig.height);
			paramGraphics.setColor(Screen.textColor);
			Screen.drawString(paramGraphics, "\u4e0d\u9047\u654c\u72b6\u6001\u4e2d", 1, 1, false);
		}
	}
}
