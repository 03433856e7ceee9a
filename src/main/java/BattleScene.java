/*
 * Runs one battle level: it loads per-type tables and a level map, then advances the player, the
 * enemies and up to eight shots, and paints all objects projected into a 128-pixel view centred on
 * the player. update() runs tick (mode timers, clamping to the map, collisions), then per-object
 * behaviour, then stores each live object's position relative to the player in screenX/screenY.
 * paint() culls and depth-sorts those cached values, and the visibility mask drawScene builds is
 * read by hit, collision and bomber logic afterwards. Objects live in parallel arrays indexed
 * 0..count-1, positions carry a 10-bit fixed-point fraction, and indices below staticCount are
 * drawn first and skipped by collision loops. Keys reach the scene through onKey and movePlayer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {

	public GameMenu game;
	
	public Image arrowImage;
	public Image iconSheet;
	public Image panelImage;
	public Image digitSheet;
	public Image alertImage;
	public Image shellImage;
	/**
	 * Sprite source for world objects; drawUnit selects a frame by object type and draws its image
	 * only when it is non-null.
	 */
	public ResourceReader spriteSet;

	/**
	 * Rotated ground marker for type 0 objects, rebuilt by rebuildMarkerImage when the view angle
	 * changes.
	 */
	private Image markerImage;
	/**
	 * Per-type tables, 83 entries indexed by object type: anchor offset, pixel width and height,
	 * starting hit points and radius. A positive radius blocks, a negative one is a pickup, and
	 * zero is ignored by collision and only hittable by shots.
	 */
	private byte[] yOffsets;
	private byte[] widths;
	private byte[] heights;
	private byte[] hitPoints;
	private byte[] radii;
	/**
	 * 48 bytes of corner offsets, eight per buildingFrame, for the dark quads drawn over
	 * category-3 objects.
	 */
	private byte[] polyOffsets;
	/**
	 * One bit per object, set by drawScene for objects inside the view. applyHits,
	 * resolveCollisions and updateBomber act only on objects whose bit is set.
	 */
	private byte[] visibleMask;
	
	/**
	 * Objects occupy parallel arrays of capacity 256, indexed 0..count-1.
	 */
	private int count;
	private int[] posX;
	private int[] posY;
	private int[] initY;
	private int[] heading;
	/**
	 * Position relative to the player after rotation by the view: screenX across the view, screenY
	 * along it. Cached by update and read by the drawing code.
	 */
	private int[] screenX;
	private int[] screenY;
	/**
	 * DirectGraphics transform passed to drawImage for the object.
	 */
	private int[] flip;
	/**
	 * Per-type packed word from the map: patrol length for walkers, wire targets for type 12,
	 * pickup amount, index ranges for type 81.
	 */
	private int[] data;
	/**
	 * Patrol start for walkers; markPending and clearPending also write 1 and 0 here for a range
	 * of indices.
	 */
	private int[] homeX;
	private int[] homeY;
	private int[] moveStep;
	/**
	 * The high nibble is the category that update and drawUnit switch on; for walkers and
	 * buildings the low nibble is the current frame.
	 */
	private byte[] types;
	private byte[] health;
	/**
	 * State 0 removes the object from drawing, update and hit tests. Bit 0x10 marks a hit flash
	 * that drawUnit shows once and then clears.
	 */
	private byte[] states;
	private byte[] phase;
	/**
	 * Objects below this index are drawn first in index order and are skipped by hit, collision
	 * and avoidance loops.
	 */
	private int staticCount;

	/**
	 * Scratch corners shared by drawUnit, buildRotatedQuad and rebuildMarkerImage.
	 */
	public int[] polyX;
	public int[] polyY;
	/**
	 * Eight shot slots. shotState 0 marks a free slot; any other value selects the behaviour in
	 * updateShots and applyHits.
	 */
	private int[] shotX;
	private int[] shotY;
	private int[] shotHeight;
	private int[] shotDir;
	private byte[] shotState;
	private byte[] shotTimer;
	
	/**
	 * Weapon frame per mode tick, four bits per tick, indexed by the mode's high nibble. For
	 * example mode 36 (0x24) reads 0x0540 and shows frames 0, 4, 5, 0 over its four ticks.
	 */
	private int[] frameTable = {0, 0x2233, 0x0540, 0x0000, 
			0x0001, 0x6666};
	
	private boolean alertPending;
	private int playerX;
	private int playerY;
	private int prevPlayerX;
	private int prevPlayerY;
	private int viewAngle;
	private int playerHealth;
	/**
	 * The low nibble is the mode's length in ticks, and the high nibble picks the frameTable row.
	 * Mode 1 is idle, 20 walking, 36, 50 and 84 firing, and 65 follows zero health.
	 */
	private int mode;
	private int selectedSlot;
	private int modeTick;
	private byte[] ammo;
	/**
	 * Index of the type-81 object the player stands on, or -1. clearPending resets it at the start
	 * of each collision pass.
	 */
	private int pendingIndex;
	public int levelNo;
	private int mapWidth;
	private int mapHeight;
	
	private int cachedAngle;
	private int screenOffsetX;
	private int screenOffsetY;
	private int baseY;

	private int cosView;
	private int sinView;
	private int depthScale;
	private int rowScale;
	/**
	 * Counts type-10 objects destroyed by large blasts; reaching three completes the level-4 goal.
	 */
	private int towersDestroyed;
	private byte buildingFrame;

	/**
	 * Allocates fixed capacity for 256 objects and eight shots. loadTables must run before
	 * startLevel, because initUnit reads hitPoints.
	 */
	public BattleScene(GameMenu g) {
		game = g;
		ammo = new byte[4];
		visibleMask = new byte[32];

		posX = new int[256];
		posY = new int[256];
		initY = new int[256];
		heading = new int[256];
		screenX = new int[256];
		screenY = new int[256];
		data = new int[256];
		homeX = new int[256];
		homeY = new int[256];
		moveStep = new int[256];

		flip = new int[256];
		types = new byte[256];
		health = new byte[256];
		states = new byte[256];
		phase = new byte[256];
		polyX = new int[4];
		polyY = new int[4];
		shotX = new int[8]; 
		shotY = new int[8];
		shotHeight = new int[8];
		shotDir = new int[8];
		shotState = new byte[8];
		shotTimer = new byte[8];
	}
	
	/**
	 * Reads 83 five-byte records, one per type with the fields interleaved, then the 48-byte
	 * polygon table. Read errors are swallowed, and unread entries stay zero.
	 */
	public void loadTables(DataInputStream in) {
		try {
			yOffsets = new byte[83];
			widths = new byte[83];
			heights = new byte[83];
			hitPoints = new byte[83];
			radii = new byte[83];
			
			int i;
			for(i=0; i<83; ++i) {
				yOffsets[i] = in.readByte();
				widths[i] = in.readByte();
				heights[i] = in.readByte();
				hitPoints[i] = in.readByte();
				radii[i] = in.readByte();
			}
			// Entry 0 is the image rebuilt by rebuildMarkerImage, fixed at 68x68 and anchored
			// half-way down.
			widths[0] = 68;
			heights[0] = 68;
			yOffsets[0] = (byte) (heights[0]>>1);
			
			polyOffsets = new byte[48];
			in.read(polyOffsets);
		}
		catch(Exception e) {
		}
		// drawWires uses the type 12 offset for every target's anchor.
		baseY = ((107 + yOffsets[12])<<10);
	}

	/**
	 * Loads the level's map, then resets the player's health, slot and tower count and starts in
	 * idle mode 1.
	 */
	public void startLevel(int level) {
		levelNo = level;
		loadLevel();

		towersDestroyed = 0;
		selectedSlot = 0;
		playerHealth = 10;
		
		setMode(1);
	}

	private void loadLevel() {
		pendingIndex = -1;
		// Level n reads stream 2*(n-1), so level 1 reads stream 0. The briefing text is read first
		// from the same stream.
		DataInputStream in = game.mapResource.openStream(2*(levelNo-1));
		game.briefing = null;
		game.briefing = new TextBox(in);

		int i;
		// Frees all shot slots before the map fields are read.
		for (i = 0; i < 8; i++)
			setShotState(i, (byte) 0);

		try {
			// Map sizes and the player position are whole units shifted into fixed point; for
			// example 100 becomes 102400.
			mapWidth = in.readUnsignedShort()<<10;
			mapHeight = in.readUnsignedShort()<<10;
			playerX = in.readUnsignedShort()<<10;
			playerY = in.readUnsignedShort()<<10;
			
			setViewAngle(in.readUnsignedShort());

			for (i = 0; i < 4; i++)
				ammo[i] = in.readByte();

			count = in.readUnsignedByte();
			staticCount = in.readUnsignedByte();
			
			// Each record is 10 bytes: type, x, y, heading quadrant and a 32-bit data word.
			for (i = 0; i < count; i++) {
				types[i] = in.readByte();
				posX[i] = in.readShort() << 10;
				posY[i] = in.readShort() << 10;
				// Headings are stored as quadrants, so byte 2 gives 2*90+5 = 185 degrees.
				heading[i] = in.readByte() * 90 + 5;
				data[i] = in.readInt();
				initUnit(i);
			}
		}
		catch (Exception e) {
		}
		game.mapResource.release();
	}

	/**
	 * Sets starting health from the type table and picks the initial state. For walkers (high
	 * nibble 1 or 2) the low nibble decides: 0 starts in 4, which updateWalker skips; 2, 4 and 6
	 * patrol (2); 7 and 8 attack (3); the rest stay at 1. The spawn point becomes the home
	 * position.
	 */
	private void initUnit(int i) {
		flip[i] = 0;
		health[i] = hitPoints[types[i]];

		states[i] = 1;
		switch (types[i] >> 4) {
		case 1:
		case 2:
		{
			switch (types[i] & 0xf) {
			case 0:
				states[i] = 4;
				break;
			case 1:
				states[i] = 1;
				break;
			case 2:
				states[i] = 2;
				break;
			case 3:
				states[i] = 1;
				break;
			case 4:
				states[i] = 2;
				break;
			case 5:
				states[i] = 1;
				break;
			case 6:
				states[i] = 2;
				break;
			case 7:
			case 8:
				states[i] = 3;
				break;
			}
			homeX[i] = posX[i];
			homeY[i] = posY[i];
			moveStep[i] = 0;
		}
			break;
		case 4:
			// Only 0x40 starts in state 4; updateBomber moves only type 0x41.
			if (types[i] == 0x40) {
				states[i] = 4;
			} else {
				states[i] = 1;
			}

			homeX[i] = posX[i];
			homeY[i] = posY[i];
			moveStep[i] = 0;
			break;
		}
	}

	private void setMode(int id){
		mode = id;
		modeTick = 0;
	}

	/**
	 * Draws sprite 1+frame, where frame is the nibble of frameTable[mode>>4] selected by modeTick.
	 * Walking mode 20 reads 0x2233 and so shows frames 3, 3, 2, 2. A pending alert is drawn once
	 * over the weapon and then cleared.
	 */
	private void drawWeapon(Graphics g) {
		int id = (mode >> 4);
		id = (frameTable[id] >> (modeTick << 2));
		id = (id & 0xf);
		
		game.resources.selectSprite(1+id);
		game.directGraphics.drawImage(game.resources.image,64,110, Graphics.HCENTER|Graphics.BOTTOM, 0);
		
		if (alertPending) {
			alertPending = false;
			
			g.drawImage(alertImage, 64, 90, Graphics.HCENTER|Graphics.VCENTER);
		}
	}

	// Fixed-point (<<10) world offset to screen offset, rotated by the view angle
	private void projectScreen(int x, int y, int ox, int oy) {
		long vy = y - oy;
		long vx = x - ox;
		// If Trig returns cos, sin, tan and sec scaled by 1024, these steps reduce to
		// screenOffsetX = vx·sin − vy·cos and screenOffsetY = vx·cos + vy·sin. screenOffsetY then
		// grows along the direction movePlayer walks forward.
		int cy = (int) ((depthScale * vx - (vy << 10)) >> 10);
		screenOffsetY = (int) ((vx * rowScale) >> 10) - ((cy * sinView) >> 10);
		screenOffsetX = (cy * cosView) >> 10;
	}

	/**
	 * Builds the visible set and copies it to visibleMask, then draws in layers: visible static
	 * objects in index order, type-5 objects, the weapon in mode 65, the shots, and finally the
	 * remaining objects farthest first by screenY.
	 */
	private void drawScene(Graphics g) {
		int i;
		int k;
		
		boolean weaponDrawn = false;
		byte visible[] = new byte[32];
		int visibleCount = 0;
		
		for (i = 0; i < count; i++) {
			if (states[i] == 0)
				continue;
			int sx = screenX[i];
			// Adding 1<<16 moves the origin to the screen centre at x 64.
			sx += (1<<16);
			int sy = screenY[i];
			// 618/1024 scales depth to about 0.6. 43 + 64 = 107 is the player row, matching
			// drawUnit.
			int ty = ((sy * 618) >> 10);
			sy = (43<<10) + (1<<16) - ty;
			
			int type = types[i];
			
			// Culls in fixed point against a 128 by 128 pixel area, using half the sprite width
			// and its anchor offset and height.
			if ((sx + (widths[type]<<9) < 0) ||
				(sy + (yOffsets[type]<<10) < 0) ||
				(sx - (widths[type]<<9) > (1<<17)) ||
				(sy + (yOffsets[type]<<10) - (heights[type]<<10)> (1<<17)))
				continue;

			// Bit i&7 of byte i>>3 marks object i.
			visible[i >> 3] |= (1 << (i & 7));
			visibleCount++;
		}
		for (k = 0; k < (256 >> 3); k++) {
			visibleMask[k] = visible[k];
		}
		for (k = 0; k < staticCount; k++) {
			if ((visible[k >> 3] & (1 << (k & 7))) != 0) {
				drawUnit(g, k);
				visible[k >> 3] &= ~(1 << (k & 7));
				visibleCount--;
			}
		}

		for (k = staticCount; k < count; k++) {
			if ((visible[k >> 3] & (1 << (k & 7))) != 0) {
				if (types[k] == 5) {
					drawUnit(g, k);
					visible[k >> 3] &= ~(1 << (k & 7));
					visibleCount--;
				}
			}
		}
		if (mode == 65) {
			drawWeapon(g);
			weaponDrawn = true;
		}
		updateShots(g);
		
		// The rest are drawn farthest first by screenY. The weapon in hand goes in just before
		// the first one with screenY <= 0.
		while (visibleCount > 0) {
			int maxDepth = -268435455;
			int best = -1;
	
			for (k = staticCount; k < count; k++) {
				if ((visible[k >> 3] & (1 << (k & 7))) != 0) {
					if (screenY[k] > maxDepth) {
						maxDepth = screenY[k];
						best = k;
					}
				}
			}
	
			visible[best >> 3] &= ~(1 << (best & 7));
			visibleCount--;
			if (!weaponDrawn && maxDepth <= 0) {
				drawWeapon(g);
				weaponDrawn = true;
			}
	
			drawUnit(g, best);
		}
		if (!weaponDrawn) {
			drawWeapon(g);
		}
		visible = null;
	}

	/**
	 * Draws three black lines, 10 pixels apart, from the given point to the screen foot of object
	 * from. That foot is found as in drawUnit but uses the type-12 offset held in baseY.
	 */
	private void drawWires(Graphics g, int sx, int sy, int from) {
		g.setColor(0);
		int lx = ((1<<16)+ screenX[from])>>10;
		int ly = (int) ((baseY - ((618L * screenY[from]) >> 10)) >> 10);

		g.drawLine(sx, sy - 5, lx, ly - 5);
		g.drawLine(sx, sy - 15, lx, ly - 15);
		g.drawLine(sx, sy - 25, lx, ly - 25);
	}

	private void drawUnit(Graphics canvas, int index) {
		byte type = types[index];
		int sx = (screenX[index] + (1 << 16)) >> 10;
		// Same projection as drawScene plus the type's anchor offset; an object at screenY 0 lands
		// on row 107 + offset.
		int sy = (((107 + yOffsets[type]) << 10) - ((screenY[index] * 618) >> 10)) >> 10;
		int h = 0, w = 0;

		switch (type >> 4) {
		case 0:
			switch (type) {
			case 0:
				game.directGraphics.drawImage(markerImage, sx, sy,
						Graphics.HCENTER | Graphics.BOTTOM,
						flip[index]);
				return;
			case 12: {
				// data packs up to four target bytes, lowest first: 1 means the next object, 2 the
				// previous one, 0 nothing, and any other value an object index. For example 0x0301
				// wires to index+1 and then to object 3. The loop stops when no bits remain, so a
				// negative word draws no wires.
				int code = data[index];
				while (code > 0) {
					int target = code & 0xff;
					switch (target) {
					case 0:
						break;
					case 1:
						drawWires(canvas, sx, sy, index + 1);
						break;
					case 2:
						drawWires(canvas, sx, sy, index - 1);
						break;
					default:
						drawWires(canvas, sx, sy, target);
						break;
					}
					code >>= 8;
				}
			}
				break;
			}
			spriteSet.selectSprite(type);
			if (spriteSet.image != null) {
				game.directGraphics.drawImage(spriteSet.image, sx, sy,
						Graphics.HCENTER | Graphics.BOTTOM, flip[index]);
			}

			// The flash bit is cleared once drawn, so a hit shows for a single frame.
			if ((states[index] & 0x10) == 0x10) {
				states[index] &= 0xf;
				canvas.drawImage(alertImage, sx, sy - 17, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 4:
		case 1:
		case 2:
			spriteSet.selectSprite(type);
			if (spriteSet.image != null) {
				game.directGraphics.drawImage(spriteSet.image, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, flip[index]);
			}
			if ((states[index] & 0x10) == 0x10) {
				states[index] &= 0xf;
				canvas.drawImage(alertImage, sx, sy - 17, Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case 3:
		{
			// A building whose data low byte equals the pending index is hidden while that object
			// is pending.
			if (pendingIndex == (data[index] & 0xff))
				return;

			spriteSet.selectSprite(type);
			if (spriteSet.image != null) {
				game.directGraphics.drawImage(spriteSet.image, sx, sy, Graphics.HCENTER | Graphics.BOTTOM, flip[index]);
			}
			// Buildings with positive data get two dark quads, each 26 pixels tall. sx and sy are
			// first moved to the sprite's top-left corner.
			if (data[index] > 0) {
				sx -= (widths[type] >> 1);
				sy -= heights[type];
				// buildingFrame is 48..53, so offset steps by 8 bytes through the 48-byte
				// polyOffsets: two corner pairs for each of two quads.
				int offset = (buildingFrame - 48)<<3;
				int j;
				for(j=0; j<2; ++j) {
					// Each quad's top edge comes from two (x, y) byte pairs; its bottom edge
					// repeats them 26 pixels lower.
					polyX[j] = sx + polyOffsets[offset + (j<<1)+0];
					polyY[j] = sy + polyOffsets[offset + (j<<1)+1];
				}
				polyX[2] = polyX[1];
				polyX[3] = polyX[0];
				polyY[2] = polyY[1] + 26;
				polyY[3] = polyY[0] + 26;
				game.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0xff445544);
				
				offset += 4;
				for(j=0; j<2; ++j) {
					polyX[j] = sx + polyOffsets[offset + (j<<1)+0];
					polyY[j] = sy + polyOffsets[offset + (j<<1)+1];
				}
				polyX[2] = polyX[1];
				polyX[3] = polyX[0];
				polyY[2] = polyY[1] + 26;
				polyY[3] = polyY[0] + 26;
				game.directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, 0xff445544);
			}
		}
			break;
		case 5:
			switch (type) {
			// Type 82 is drawn as a red ellipse whose height is scaled by 618/1024, like the
			// ground.
			case 82:
				canvas.setColor(0xff0000);
				w = widths[82] >> 1;
				h = (heights[82] * 618) >> 10;
				canvas.drawArc(sx - w, sy - h, w << 1, h, 0, 360);
				break;
			}
			break;
		}
	}

	/**
	 * Clears to light grey and draws the scene, then the status panel. A black bar covers 2 pixels
	 * per missing health point, so health 7 covers x 105..110. Then come the selected slot's
	 * 15-pixel icon and its ammo as two digits clipped from 7-pixel rows of digitSheet.
	 */
	public void paint(Graphics g) {
		game.fillScreen(g, 0xEEEEEE);

		drawScene(g);

		g.drawImage(panelImage, 90, 111, Graphics.TOP | Graphics.LEFT);

		g.setColor(0);
		int w = (10 - playerHealth) << 1;
		g.fillRect(111 - w, 123, w, 3);

		GameMenu.drawClipped(g, iconSheet, 106, 113, 15 * selectedSlot, 0, 15, 11);
		GameMenu.drawClipped(g, digitSheet, 116, 119, 0, 7 * (ammo[selectedSlot] / 10), 5, 7);
		GameMenu.drawClipped(g, digitSheet, 120, 119, 0, 7 * (ammo[selectedSlot] % 10), 4, 7);
	}

	/**
	 * Compares squared distances in fixed point. (dx>>10)*dx is about dx squared over 1024, and r
	 * is (radius+8) squared shifted to the same scale, so a radius of 16 counts as near within 24
	 * units.
	 */
	private boolean isNear(int index, int radius) {
		// While a pending object is active, nothing counts as near the player.
		if (pendingIndex >= 0) {
			return false;
		}
		int r = ((radius + 8) * (radius + 8)) << 10;
		int dx = shotX[index] - playerX;
		int dy = shotY[index] - playerY;
		if ((((dx >> 10) * dx + (dy >> 10) * dy)) < r) {
			return true;
		}
		return false;
	}

	/**
	 * Resets the slot's timer and plays the sound for the new state: the shot sound for 1 and 2,
	 * the blast sound for 3 and 19.
	 */
	private void setShotState(int index, byte state) {
		shotState[index] = state;
		shotTimer[index] = 0;
		switch (state) {
			case 1:
			case 2:
				game.shotSound.restart();
				break;
			case 19:
			case 3:
			game.blastSound.restart();
				break;
		}
	}

	/**
	 * Moves and draws each busy slot within the same pass: 1 is fired from slot 0, 2 by walkers,
	 * 16 is a grenade, 48 a placed charge, 3 and 19 small and large blasts, and 32 the slot-3
	 * tool. Because drawScene calls this, shots advance only when the scene is painted.
	 */
	private void updateShots(Graphics g) {
		int i, j, k;
		for (i = 0; i < 8; i++) {
			
			switch (shotState[i]) {
				case 3:
				case 19:
				{
					// From timer 4 through 8 the blast harms each tick, five times in all, and
					// then leaves a type-5 unit behind.
					++shotTimer[i];
					if (shotTimer[i] >= 4) {
						// k is the blast reach: 16 for state 3 (3>>4 is 0) and 32 for state 19
						// (19>>4 is 1).
						k = 8<<((shotState[i] >> 4)+1);
						if (isNear(i, k))
							damagePlayer(100);
						applyHits(i, k);
					}
					projectScreen(shotX[i], shotY[i], playerX, playerY);
	
					int cx = (screenOffsetX + (1 << 16))>>10;
					int cy = ((-((screenOffsetY * 618) >> 10)) + (43 << 10) + (1 << 16))>>10;
					
					
					// The random low byte jitters the flash by -8..7 pixels on each axis.
					j = (GameMenu.randomInt() & 0xff);
					g.drawImage(alertImage, cx+ (j&0xf) - 8, cy + (j >> 4) - 8, Graphics.HCENTER | Graphics.VCENTER);
					if (shotTimer[i] >= 8) {
						setShotState(i, (byte) 0);
						addUnit((byte) 5, shotX[i], shotY[i], 0, 0, (byte) 1);
					}
				}
					break;
				case 16:
				{
					shotX[i] += 10 * Trig.cos(shotDir[i]);
					shotY[i] += 10 * Trig.sin(shotDir[i]);
					// The grenade starts 38 pixels high and drops 3 each tick, so it becomes a
					// small blast on the 13th tick (38912 − 13·3072 < 0).
					shotHeight[i] -= 3072;
	
					applyHits(i, 0);
					if (shotHeight[i] <= 0) {
						setShotState(i, (byte) 3);
					}
					projectScreen(shotX[i], shotY[i], playerX, playerY);
					
					int cx = screenOffsetX+ (1 << 16);
					int cy = (-((screenOffsetY * 618) >> 10)) + (43 << 10) + (1 << 16) - shotHeight[i];
					
					g.drawImage(shellImage, (cx>>10), (cy>>10), Graphics.HCENTER | Graphics.VCENTER);
				}
					break;
				case 48:
					projectScreen(shotX[i], shotY[i], playerX, playerY);
					
					int cx = (screenOffsetX + (1 << 16))>>10;
					int cy = ((-((screenOffsetY * 618) >> 10)) + (43 << 10) + (1 << 16))>>10;
					GameMenu.drawClipped(g, iconSheet, cx - 5, cy - 7, 30, 0, 15, 11);

					++shotTimer[i];
					// A placed charge waits 20 ticks, then becomes a large blast at the same spot.
					if (shotTimer[i] >= 20) {
						setShotState(i, (byte) 19);
					}
					break;
				case 32:
				{
					++shotTimer[i];

					// Two ticks after use it tests contacts within a 32-unit reach and then frees
					// the slot.
					if (shotTimer[i] > 2) {
						applyHits(i, (8<<2));
						setShotState(i, (byte) 0);
					}
				}
					break;
				case 2:
				case 1:
				{
					shotX[i] += 32 * Trig.cos(shotDir[i]);
					shotY[i] += 32 * Trig.sin(shotDir[i]);
	
					applyHits(i, 8);
					if (shotState[i] == 2) {
						if (isNear(i, 8)) {
							damagePlayer(1);
							setShotState(i, (byte) 0);
							shotX[i] = playerX;
							shotY[i] = playerY;
						}
					}
					// State 1 and 2 shots live six ticks. A state 2 shot reaching the player costs
					// one health point and ends.
					++shotTimer[i];
					if (shotTimer[i] >= 6) {
						setShotState(i, (byte) 0);
					}
					projectScreen(shotX[i], shotY[i], playerX, playerY);
	
					int sx = (screenOffsetX + (1 << 16));
					int sy = ((-((screenOffsetY * 618) >> 10)) + (43 << 10) + (1 << 16) - shotHeight[i]);
					
					// The tracer is a short line whose slant follows the shot's heading relative
					// to the view.
					int faceAngle = Trig.wrapAngle(shotDir[i] - viewAngle);
					int dx = 8 * Trig.sin(faceAngle);
					int dy = 8 * Trig.cos(faceAngle);
	
					g.setColor(0xffaa00);
					g.drawLine((sx + dx)>>10, (sy + dy)>>10, (sx - dx)>>10, (sy - dy)>>10);
				}
				break;
			}
		}
	}

	/**
	 * Tests the shot against live, visible dynamic objects. A positive radius is a solid. Radius
	 * zero is a destructible target, tested at radius 8, only when the type exceeds 15 and has a
	 * nonzero low nibble. A negative radius is never hit. Contact means the squared distance is
	 * below (radius+range) squared.
	 */
	private void applyHits(int index, int range) {
		int k, r;
		long p, q;
		for (k = staticCount; k < count; k++) {
			if (states[k] == 0)
				continue;

			if ((visibleMask[k >> 3] & (1 << (k & 7))) == 0) {
				continue;
			}
			boolean hit = false;
			r = (radii[types[k]]);
			if (r < 0)
				continue;
			else if (r == 0) {
				if (types[k] <= 15 || (types[k] & 0xf) == 0)
					continue;
				hit = true;
				r = 8;
			}
			r = Math.abs(r);
			long rr = (((r + range) * (r + range))) << 10;
			q = (shotX[index] - posX[k]);
			p = (shotY[index] - posY[k]);
			if (((q >> 10) * q + (p >> 10) * p) < rr) {
				// Bullets (1) stop at the first contact. Enemy bullets (2) pass targets and keep
				// checking. Grenades (16) explode on targets and turn back 180 degrees off solids
				// other than type 4. Blasts (3, 19) reach every object in range.
				switch (shotState[index]) {
				case 1:
					if (hit) {
						damageUnit(k, 1);
						setShotState(index, (byte) 0);
						shotTimer[index] = 0;
						shotX[index] = posX[k];
						shotY[index] = posY[k];
					} else {
						// A type-4 solid turns the bullet into a small blast at the solid's
						// position.
						if (types[k] == 4) {
							shotX[index] = posX[k];
							shotY[index] = posY[k];
							setShotState(index, (byte) 3);
							shotTimer[index] = 0;
						} else {
							setShotState(index, (byte) 0);
						}
					}
					return;
				case 2:
					if (!hit) {
						if (types[k] == 4) {
							shotX[index] = posX[k];
							shotY[index] = posY[k];
							setShotState(index, (byte) 3);
							continue;
						} else {
							setShotState(index, (byte) 0);
							continue;
						}
					}
					continue;
				case 16:
					if (hit) {
						shotX[index] = posX[k];
						shotY[index] = posY[k];
						setShotState(index, (byte) 3);
					} else {
						if (types[k] == 4)
							return;
						shotDir[index] = Trig.wrapAngle(shotDir[index] + 180);
					}
					return;
				case 32:
					// State 32 removes type-2 objects it touches.
					if (types[k] == 2)
						states[k] = 0;
					return;
				case 19:
					switch (types[k]) {
					// A large blast turns types 4, 6 and 10 into type 5. Each type 10 also counts
					// toward the level-4 goal and shows dialog 8 on the third, otherwise dialog 7
					// with the number left.
					case 4:
						types[k] = 5;
						break;
					case 6:
						types[k] = 5;
						break;
					case 10:
						types[k] = 5;
						++towersDestroyed;
						if(towersDestroyed == 3)
							game.showDialog(8, "炸毁全部电磁发射塔", "确定", "");
						else
							game.showDialog(7, "还剩"+(3-towersDestroyed)+"个电磁发射塔", "确定", "");
						break;
					}
					break;
				case 3:
					break;
				default:
					continue;
				}
				// Blasts reaching here deal 100 damage to targets and turn a type-4 solid into
				// type 5.
				if (hit) {
					damageUnit(k, 100);
				} else {
					if (types[k] == 4)
						types[k] = 5;
				}
			}
		}
	}

	/**
	 * health is a byte. At zero or below, the type's low nibble is cleared and the state becomes
	 * 4, which updateWalker skips; otherwise the flash bit is set. For example a target with 3
	 * points hit by a bullet keeps 2 and flashes.
	 */
	private void damageUnit(int index, int damage) {
		health[index] -= damage;
		if (health[index] <= 0) {
			health[index] = 0;
			types[index] &= 0xf0;
			states[index] = 4;
		} else {
			states[index] |= 0x10;
		}
	}

	private void damagePlayer(int damage) {
		// drawWeapon shows the alert once. At zero health, mode 65 hands off to game state 19
		// after one tick.
		alertPending = true;
		playerHealth -= damage;
		if (playerHealth <= 0) {
			playerHealth = 0;
			setMode(65);
		}
	}

	/**
	 * Fills the first free slot; if all eight are busy, no shot is created. height is given in
	 * pixels and stored in fixed point.
	 */
	private void spawnShot(byte type, int x, int y, int height, int dir) {
		int i;
		for (i = 0; i < 8; i++)
			if (shotState[i] == 0) {
				setShotState(i, type);
				shotX[i] = x;
				shotY[i] = y;
				shotHeight[i] = height << 10;
				shotDir[i] = dir;
				return;
			}
	}

	/**
	 * Appends at index count, so the caller must keep count below 256. Only position, height,
	 * heading, type and state are written.
	 */
	private int addUnit(byte type, int x, int y, int hy, int dir, byte state) {
		posX[count] = x;
		posY[count] = y;
		initY[count] = hy;
		heading[count] = dir;
		types[count] = type;
		states[count] = state;
		count++;
		return count - 1;
	}

	/**
	 * -6 asks for game state 20 and * for state 19. Key 0 cycles slots 0..3, with 3 wrapping to 0,
	 * and key 5 fires.
	 */
	public void onKey(int key) {
		switch (key) {
		case -6:
			game.setNextState (20);
			return;
		case Canvas.KEY_STAR:
			game.setNextState (19);
			return;
		case Canvas.KEY_NUM0:
			++selectedSlot;
			selectedSlot %= 4;
			return;
		case Canvas.KEY_NUM5:
			fireWeapon();
			return;
		}
		return;
	}

	/**
	 * Each slot needs ammo above zero. Slot 0 fires straight ahead from 30 pixels up, and slot 1
	 * lobs a grenade from 6 units to the side. Slot 2 drops a charge at the player, and slot 3
	 * starts the tool without spending ammo. Modes 50, 36 and 84 block movement until they run
	 * out.
	 */
	private void fireWeapon() {
		switch (selectedSlot) {
		case 0:
			if (ammo[selectedSlot] > 0) {
				setMode(50);
				spawnShot((byte) 1, playerX, playerY, 30, Trig.wrapAngle(viewAngle + 0));
				ammo[selectedSlot]--;
			}
			break;
		case 1:
			if (ammo[selectedSlot] > 0) {
				setMode (36);
				int dx = 6 * Trig.sin(viewAngle);
				int dy = 6 * Trig.cos(viewAngle);
				spawnShot((byte) 16, playerX + dx, playerY - dy, 38, viewAngle + 5);
				
				ammo[selectedSlot]--;
			}
			break;
		case 2:
			if (ammo[selectedSlot] > 0) {
				spawnShot((byte) 48, playerX, playerY, 0, 0);
				ammo[selectedSlot]--;
			}
			break;
		case 3:
			if (ammo[selectedSlot] > 0) {
				spawnShot((byte) 32, playerX, playerY, 0, 0);
				setMode(84);
			}
			break;
		}
	}

	/**
	 * Caches the four Trig values that projectScreen and movePlayer read, so they change only
	 * through here.
	 */
	private void setViewAngle(int angle) {
		viewAngle = Trig.wrapAngle(angle);
		cosView = Trig.cos(viewAngle);
		sinView = Trig.sin(viewAngle);
		depthScale = Trig.tan(viewAngle);
		rowScale = Trig.sec(viewAngle);
	}

	/**
	 * Ignored while mode 36, 50, 84 or 65 runs. Otherwise it saves the previous position for
	 * collision rollback and turns by 15 degrees or moves. Moving forward or back shifts by
	 * cosView and sinView shifted left 4, sideways by half that, and it enters walking mode 20.
	 */
	public void movePlayer(int key) {
		switch (mode) {
		case 36:
		case 65:
		case 50:
		case 84:
		    break;
		default:
			prevPlayerX = playerX;
			prevPlayerY = playerY;
			int curMode = mode;
			int curFrame = modeTick;
			setMode(1);

			switch (key) {
			case -3:
			case Canvas.KEY_NUM4:
				setViewAngle(viewAngle + 15);
				setMode(20);
				break;
			case -4:
			case Canvas.KEY_NUM6:
				setViewAngle(viewAngle - 15);
				setMode(20);
				break;
			case -1:
			case Canvas.KEY_NUM2:
				playerX += (cosView<<4);
				playerY += (sinView<<4);
				setMode(20);
				break;
			case -2:
			case Canvas.KEY_NUM8:
				playerX -= (cosView<<4);
				playerY -= (sinView<<4);
				setMode(20);
				break;
			case Canvas.KEY_NUM3:
				playerX += ((sinView<<4)>>1);
				playerY -= ((cosView<<4)>>1);
				setMode(20);
				break;
			case Canvas.KEY_NUM1:
				playerX -= ((sinView<<4)>>1);
				playerY += ((cosView<<4)>>1);
				setMode(20);
				break;
			}
			// Holding a move key keeps the walking tick instead of restarting it, so the weapon
			// bob in frameTable continues.
			if (20 == mode && curMode == 20) {
				modeTick = curFrame;
			}
			break;
		}
	}

	/**
	 * Counts the mode's ticks against its low nibble; mode 50, for example, lasts 2 ticks. When
	 * time is up, firing modes return to idle, mode 65 requests game state 19 and the others loop.
	 * The player is clamped to the map before collisions are resolved.
	 */
	private void tick() {
		final int duration = (mode & 0xf);
		modeTick++;
		if (modeTick >= duration) {
			switch (mode) {
			case 36:
			case 50:
			case 84:
				setMode(1);
				break;
			case 65:
				modeTick = 0;
				game.setNextState(19);
				break;
			default:
				modeTick = 0;
			}
		}
		
		playerX = clamp(playerX, 0, mapWidth);
		playerY = clamp(playerY, 0, mapHeight);
		
		resolveCollisions();
	}

	/**
	 * Undoes the last pending effect, then checks the player against each live, visible dynamic
	 * object with a nonzero radius. A blocking overlap takes the first fallback that clears: old
	 * x, old y, x mirrored to 2·old − new, y mirrored, else the old position. For example, a move
	 * from x 10 to 12 into a wall tries x 10 first, then x 8.
	 */
	private void resolveCollisions() {
		clearPending();
		int m, x, y;
		for (m = staticCount; m < count; m++) {
			if (states[m] == 0)
				continue;
			if ((visibleMask[m >> 3] & (1 << (m & 7))) == 0)
				continue;
			byte t = types[m];
			byte v = radii[t];
			if (v == 0)
				continue;
			int radius = Math.abs(v);
			x = posX[m];
			y = posY[m];
			if (squareHit(playerX, playerY, x, y, radius, 8)) {
				if (!collectItem(m))
					continue;
				if (!squareHit(prevPlayerX, playerY, x, y, radius, 8)) {
					playerX = prevPlayerX;
				} else if (!squareHit(playerX, prevPlayerY, x, y, radius, 8)) {
					playerY = prevPlayerY;
				} else if (!squareHit((prevPlayerX << 1) - playerX, playerY, x, y, radius, 8)) {
					playerX = (prevPlayerX << 1) - playerX;
				} else if (!squareHit(playerX, (prevPlayerY << 1) - playerY, x, y, radius, 8)) {
					playerY = (prevPlayerY << 1) - playerY;
				} else {
					playerX = prevPlayerX;
					playerY = prevPlayerY;
				}
			}
		}
	}

	private boolean collectItem(int index) {
		// Only blocking objects return true. A high-nibble 3 object with data > 0 lets the player
		// through, and pickups never push back.
		if (radii[types[index]] > 0) {
			if (((types[index]) >> 4) == 3 && data[index] > 0)
				return false;
			else
				return true;
		} else {
			// Pickups use their data word and are removed through state 0. Health is capped at 10,
			// and type 14 packs the slot in the low nibble with the count above it, so 0x52 adds
			// five to slot 2.
			switch (types[index]) {
			case 13:
				playerHealth += data[index];
				playerHealth = Math.min(playerHealth, 10);
				states[index] = 0;
				
				game.showDialog(6, "恢复"+data[index]+"点生命", "确认", "");
				break;
			case 14:
			{
				int type = (data[index] & 0xf);
				int num = (data[index] >> 4);
	
				switch (type) {
				case 0:
					ammo[type] += num;
					game.showDialog(2, "得到"+num+"发步枪子弹", "确认", "");
					break;
				case 1:
					ammo[type] += num;
					game.showDialog(3, "得到"+num+"个手雷", "确认", "");
					break;
				case 2:
					ammo[type] += num;
					game.showDialog(4, "得到"+num+"个C4炸药", "确认", "");
					break;
				case 3:
					ammo[type] = 1;
					game.showDialog(0, "得到一把钳子", "确认", "");
					break;
				}
				states[index] = 0;
			}
				break;
			case 81:
				// A pending effect starts here and is undone by clearPending before each pass, so
				// it lasts while the player keeps overlapping.
				if (pendingIndex == -1) {
					markPending(index);
				} else {
					pendingIndex = index;
				}
				break;
			case 82:
				// Type 82 ends the level: level 4 goes to game state 22, the others to 18.
				if (levelNo == 4) {
					game.setNextState(22);
				} else {
					game.setNextState(18);
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Reverses markPending from the same data word. Objects from byte 1 to byte 0 get state 1,
	 * homeX from byte 3 to byte 2 is reset to 0, and the pending object's homeY is set to 1.
	 */
	private void clearPending() {
		if (pendingIndex < 0)
			return;
		homeY[pendingIndex] = 1;

		int k;
		int v = (data[pendingIndex] >> 8) & 0xff;
		int c = (data[pendingIndex]) & 0xff;
		int q = (data[pendingIndex] >> 24) & 0xff;
		int d = (data[pendingIndex] >> 16) & 0xff;
		for (k = v; k <= c; k++)
			states[k] = 1;
		for (k = q; k <= d; k++)
			homeX[k] = 0;
		pendingIndex = -1;
	}

	/**
	 * The data bytes give two inclusive index ranges. For example 0x04060203 hides objects 2..3
	 * whose own data is zero or less and sets homeX to 1 for objects 4..6.
	 */
	private void markPending(int i) {
		pendingIndex = i;
		int j;
		
		int v = (((data[i]) >> 8) & 0xff);
		int c = ((data[i]) & 0xff);
		int q = (((data[pendingIndex]) >> 24) & 0xff);
		int d = (((data[pendingIndex]) >> 16) & 0xff);
		for (i = v; i <= c; i++) {
			if (data[i] <= 0)
				states[i] = 0;
		}
		for (j = q; j <= d; j++)
			homeX[j] = 1;
	}

	/**
	 * Builds four corners around the origin in pixels: a square turned by 45 minus the view angle,
	 * with vertical coordinates scaled by 618/1024 like the ground. A 2-pixel pad (1<<11) is added
	 * first, and the >>20 applies the scale and drops the fraction at once.
	 */
	private void buildRotatedQuad(int length) {
		int angle = Trig.wrapAngle(45 - viewAngle);

		int dx = (length * Trig.cos(angle)) >> 10;
		int dy = ((length * Trig.sin(angle)) >> 10) + (1 << 11);
		dx += 1 << 11;

		int depthX = (dx * 618) >> 20;
		int depthY = (dy * 618) >> 20;
		dx >>= 10;
		dy >>= 10;

		polyX[0] = dy; polyY[0] = depthX;
		polyX[1] = dx; polyY[1] = -depthY;
		polyX[2] = -dy; polyY[2] = -depthX;
		polyX[3] = -dx; polyY[3] = depthY;
	}

	// Redraws the rotated ground marker image only when the view angle changed
	private void rebuildMarkerImage() {
		if (cachedAngle == viewAngle)
			return;
		cachedAngle = viewAngle;
		markerImage = null;
		markerImage = DirectUtils.createImage(widths[0], heights[0], 0);
		DirectGraphics dg = DirectUtils.getDirectGraphics(markerImage.getGraphics());
		// 33936 is 33 pixels plus a 10-bit fraction; the corners are then shifted to the image
		// centre (34, 34).
		buildRotatedQuad(33936);
		int cx = widths[0] >> 1;
		int cy = heights[0] >> 1;
		for (int i = 0; i < 4; i++) {
			polyX[i] += cx;
			polyY[i] += cy;
		}
		dg.fillPolygon(polyX, 0, polyY, 0, 4, 0xff444444);
	}

	/**
	 * On level 4, after three towers, object 1 becomes the type-82 exit and object 2 becomes type
	 * 11. Lowering staticCount to 1 moves both into the dynamic range, so collisions and depth
	 * sorting include them.
	 */
	private void checkLevelGoal() {
		switch (levelNo) {
		case 4:
			if (towersDestroyed == 3) {
				types[1] = 82;
				types[2] = 11;
				staticCount = 1;
			}
			break;
		}
	}

	/**
	 * Runs tick first, then per-object behaviour, then projects each live object relative to the
	 * new player position. A removed object keeps its last screen values, which drawScene ignores
	 * through state 0.
	 */
	public void update() {
		tick();
		rebuildMarkerImage();
		int angle = viewAngle;
		angle -= 5;
		// type-3 objects show the frame matching the current view direction
		buildingFrame = (byte) (48 + angle % 90 / 15);
		for (int i = 0; i < count; i++) {
			if (states[i] != 0) {
				switch (types[i] >> 4) {
				case 1:
				case 2:
					updateWalker(i);
					break;
				case 3:
					// Each category-3 object takes the shared frame 48..53, which keeps its high
					// nibble at 3.
					types[i] = buildingFrame;
					break;
				case 4:
					updateBomber(i);
					break;
				}
				projectScreen(posX[i], posY[i], playerX, playerY);
				screenX[i] = screenOffsetX;
				screenY[i] = screenOffsetY;
			}
		}
		checkLevelGoal();
	}

	/**
	 * dir is the octant 0..7 of the heading relative to the view. Octants 5 and 6 reuse frame 3
	 * mirrored; callers reset flip to 0 beforehand.
	 */
	private void setDirectionFrame(int i, int dir) {
		switch (dir) {
		case 0:
		case 7:
			types[i] = (byte) ((types[i] & 0xf0) + 5);
			break;
		case 1:
		case 2:
			types[i] = (byte) ((types[i] & 0xf0) + 3);
			break;
		case 3:
		case 4:
			types[i] = (byte) ((types[i] & 0xf0) + 1);
			break;
		case 5:
		case 6:
			types[i] = (byte) ((types[i] & 0xf0) + 3);
			flip[i] = DirectGraphics.FLIP_HORIZONTAL;
			break;
		}
	}

	/**
	 * Skips states 4 and 16. State 1 stands facing its octant and starts patrolling if data > 0.
	 * State 2 walks data steps from home, then reverses and makes the turning point the new home.
	 * State 3 attacks, chases or returns by distance. Moves are undone against solids by
	 * avoidOthers and clamped to the map.
	 */
	private void updateWalker(int i) {
		switch (states[i]) {
		case 4:
		case 16:
			return;
		}
		int oldX = posX[i];
		int oldY = posY[i];
		int dir = Trig.wrapAngle(viewAngle - heading[i]);
		dir /= 45;
		int dx = playerX - posX[i];
		int dy = playerY - posY[i];
		
		// r is the squared distance scaled as in isNear; (1<<12) squared corresponds to 128 units.
		int r = ((dx>>10)*dx + dy*(dy>>10));
		if (r <= ((1 << 12) * (1 << 12))) {
			states[i] = 3;
		}
		// Within 128 units a walker switches to state 3 and attacks. It stays there until the
		// player is beyond 256 units, then snaps home and resumes, and it chases between the two.
		switch (states[i]) {
		case 1:
			flip[i] = 0;
			setDirectionFrame(i, dir);
			if (data[i] > 0)
				states[i] = 2;
			break;
		case 2:
		{
			flip[i] = 0;
			setDirectionFrame(i, dir);
			if (moveStep[i] >= data[i]) {
				moveStep[i] = 0;
				homeX[i] = posX[i];
				homeY[i] = posY[i];
				heading[i] = Trig.wrapAngle(heading[i] + 180);
			}
			moveStep[i]++;
			posX[i] = homeX[i] + Trig.cos(heading[i]) * moveStep[i];
			posY[i] = homeY[i] + Trig.sin(heading[i]) * moveStep[i];
	
			avoidOthers(i, oldX, oldY);
			++phase[i];
			phase[i] &= 3;
			// phase goes 1, 2, 3, 0, so the frame offset phase>>1 gives 0, 1, 1, 0, two ticks per
			// frame.
			types[i] += (phase[i] >> 1);
		}
			break;
		case 3:
			flip[i] = 0;
			// Attack frame 7 when screenY is positive and 6 otherwise, or 8 when the walker is
			// more to the side than ahead; a positive screenX mirrors it.
			if (Math.abs(screenY[i]) >= Math.abs(screenX[i])) {
				if (screenY[i] > 0) {
					types[i] = (byte) ((types[i] & 0xf0) + 0x07);
				} else {
					types[i] = (byte) ((types[i] & 0xf0) + 0x06);
				}
			} else {
				types[i] = (byte) ((types[i] & 0xf0) + 0x08);
			}
			if (screenX[i] > 0) {
				flip[i] = DirectGraphics.FLIP_HORIZONTAL;
			}
			if (r <= ((1 << 12) * (1 << 12))) {
				++phase[i];
				phase[i] &= 7;
	
				int angle;
				// phase wraps every 8 ticks, so an attacker fires once per 8 ticks: category 1
				// from 16 pixels up, category 2 from 18.
				if (phase[i] == 0) {
					angle = Trig.angleTo(dx, dy);
					spawnShot((byte) 2, posX[i], posY[i], ((types[i] >> 4) == 1)?16:18, angle);
				}
	
			}
			else if (r > ((1 << 13) * (1 << 13))) {
				types[i] = (byte) ((types[i] & 0xf0) + 0x01);
	
				posX[i] = homeX[i];
				posY[i] = homeY[i];
				moveStep[i] = 0;
				if (data[i] > 0)
					states[i] = 2;
				else
					states[i] = 1;
			} else if (r > ((1 << 12) * (1 << 12))) {
				oldX = posX[i];
				oldY = posY[i];
				int angle = Trig.angleTo(dx, dy);
				posX[i] += Trig.cos(angle) * 6;
				posY[i] += Trig.sin(angle) * 6;
	
				avoidOthers(i, oldX, oldY);
	
				angle = Trig.wrapAngle(viewAngle - angle);
				angle /= 45;
				setDirectionFrame(i, angle);
	
				++phase[i];
				phase[i] &= 3;
				types[i] += (phase[i] >> 1);
			}
			break;
		default:
			break;
		}
		posX[i] = clamp(posX[i], 0, mapWidth);
		posY[i] = clamp(posY[i], 0, mapHeight);
	}

	/**
	 * Only type 65 acts. It waits in state 1 until drawScene marks it visible, then approaches by
	 * Trig.cos and Trig.sin of its bearing times 6 each tick. Within 6 units (36864 in this
	 * squared scale) it parks 16 steps ahead along the view and hurts the player. Beyond 128 units
	 * it waits again. flip mirrors it on two of every four ticks.
	 */
	private void updateBomber(int i) {
		byte t = types[i];
		int dx, dy;

		flip[i] = 0;
		switch (t) {
		case 65:
			switch (states[i]) {
			case 1: {
				if ((visibleMask[i >> 3] & (1 << (i & 7))) != 0) {
					states[i] = 2;
				}
				phase[i] &= 3;
			}
				break;
			case 2:
			{
				int oldX = posX[i];
				int oldY = posY[i];
				dx = playerX - oldX;
				dy = playerY - oldY;

				int r = (dx>>10) * dx + dy*(dy>>10);
				if (r <= 36864) {
					posX[i] = playerX + cosView * 16;
					posY[i] = playerY + sinView * 16;
					// phase wraps every four ticks, so a bomber parked at the player costs one
					// health point per four ticks.
					if (phase[i] == 0) {
						damagePlayer(1);
					}
				} else {
					int angle = Trig.angleTo(dx, dy);
					posX[i] += Trig.cos(angle)*6;
					posY[i] += Trig.sin(angle)*6;
					avoidOthers(i, oldX, oldY);
				}
				if (r > ((1 << 12) * (1 << 12))) {
					states[i] = 1;
				}
				++phase[i];
				phase[i] &= 3;
			}
			break;
			}
			flip[i] += (phase[i] >> 1) * DirectGraphics.FLIP_HORIZONTAL;
			break;
		}
	}

	/**
	 * Moves object i back out of any live dynamic solid with a positive radius, from its old
	 * position ox, oy, using the same fallback order as resolveCollisions. The return value is -1
	 * on every path.
	 */
	private int avoidOthers(int i, int ox, int oy) {
		byte t = types[i];
		int mx = posX[i];
		int my = posY[i];
		int tt, r;
		int j;

		for (j = staticCount; j < count; j++) {
			if (j == i || states[j] == 0)
				continue;
			tt = types[j];
			r = radii[tt];
			if (r > 0) {
				int x = posX[j];
				int y = posY[j];
				if (squareHit(mx, my, x, y, r, 8)) {
					if (!squareHit(ox, my, x, y, r, 8)) {
						posX[i] = ox;
					} else if (!squareHit(mx, oy, x, y, r, 8)) {
						posY[i] = oy;
					} else if (!squareHit((ox << 1) - mx, my, x, y, r, 8)) {
						posX[i] = (ox << 1) - mx;
					} else if (!squareHit(mx, (oy << 1) - my, x, y, r, 8)) {
						posY[i] = (oy << 1) - my;
					} else {
						posX[i] = ox;
						posY[i] = oy;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Half-open test: the left and top edges count as inside, the right and bottom edges do not.
	 */
	private static boolean insideSquare(int x, int y, int left, int top, int len) {
		if (x < left)
			return false;
		if (y < top)
			return false;
		if (x >= left + len)
			return false;
		if (y >= top + len)
			return false;
		return true;
	}

	
	/**
	 * r+padding is a half-side in whole units: r 8 with padding 8 gives a 32-unit square centred
	 * on (cx, cy) in fixed point.
	 */
	private static boolean squareHit(int x, int y, int cx, int cy, int r, int padding) {
		r = (r + padding) << 10;
		int px = cx - r;
		int py = cy - r;
		r <<= 1;
		return insideSquare(x, y, px, py, r);
	}

	private static int clamp(int v, int lo, int hi) {
		if (v < lo)
			return lo;
		if (v > hi)
			return hi;
		return v;
	}

}
