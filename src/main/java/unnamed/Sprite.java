package unnamed;

/**
 * This class is an object that moves or lies on the game map: a shot (type 1),
 * an item (2), the marker of arriving attackers (3), an enemy (4), an energy
 * item appearing (5) or an explosion (7). Positions, sizes and speeds are
 * 16.16 fixed point world units, the speed per second; angles are degrees
 * with 0 to the right and 90 down.
 */
public final class Sprite
{
/** the sprite sheet frames of the shots, items (by kind), markers and energy items appearing */
	private static final int shotFrame = 44;
	private static final int itemFrame = 46;
	private static final int markerFrame = 53;
	private static final int appearFrame = 55;
/** the sprite sheet frames of the enemies by kind, of the wave leaders, asteroids and explosions */
	private static final int[] enemyFrames = {0, 56, 57, 58, 59, 60, 61, 62};
	private static final int leaderFrame = 63;
	private static final int asteroidFrame = 64;
	private static final int explosionFrame = 67;
/** the sprite's type and the layer it is drawn in: 0 below the player, 1 above */
	public int type = 0;
	public int layer = 0;
/** the position, the drawn size and the size of the hit box */
	private long x = 0;
	private long y = 0;
	private long width = 0;
	private long height = 0;
	private long hitWidth = 0;
	private long hitHeight = 0;
/** the speed and the heading, in 16.16 degrees */
	public long speed = 0;
	public long heading = 0;
/** the milliseconds since the sprite started; an enemy waits while it is negative */
	public long delay = 0;
/** set when the level is finished: the sprite stays as it is */
	private boolean frozen = false;
/** the enemy's kind, whether shots hit it, its health and the energy a contact costs */
	private int kind = 0;
	public boolean shootable = false;
	public int health = 0;
	public long contactDamage = 0;
/** set when the enemy is destroyed by a contact or a bomb */
	public boolean destroyed = false;
/** the point a wave attacker comes from or circles, and the point an item lies at */
	public long originX = 0;
	public long originY = 0;
/** the wave of the attacker, whose x counts the members left */
	public Point group = null;
/** the attacker leading its wave, and the one leading the ring */
	public boolean leader = false;
	public boolean master = false;
/** the side an attacker turns to, 65536 or -65536 */
	public long drift = 0;
/** the milliseconds until the leader speeds up */
	public long turboDelay = 0;
/** the angle in the ring, in 16.16 degrees */
	public long orbitAngle = 0;
/** how often an asteroid still splits */
	public int splits = 0;
/** the shot's power, its look (1 small, 2 large), its upgrade and whether it hit */
	public int power = 0;
	private int look = 0;
	public int upgrade = 0;
	public boolean spent = false;
/** the item's kind, the milliseconds it lies (0 for ever) and its map cell */
	public int itemKind = 0;
	private long lifetime = 0;
	public int cellX = 0;
	public int cellY = 0;
/** the side of the map a marker points from */
	public int direction = 0;
/**
 * Constructor for a sprite of the given type.
 */
	public Sprite(int type)
	{
		this.type = type;
	}
/**
 * Creates a sprite of the given type and adds it to the sprites waiting to
 * enter the game world. The flag is not used.
 */
	public static final Sprite create(int type, boolean flag)
	{
		Sprite sprite = new Sprite(type);
		// The sprite goes to pendingSprites, so it is not yet in MinerGame.sprites when create()
		// returns.
		MinerGame.pendingSprites.addElement(sprite);
		return sprite;
	}
/**
 * Sets the layer, the position, the speed and the angle in degrees.
 */
	public final void setup(int layer, long x, long y, long speed, int angle)
	{
		this.layer = layer;
		this.x = x;
		this.y = y;
		this.speed = speed;
		// Degrees become 16.16 fixed point; for example, 90 becomes 5898240.
		heading = (long)angle << 16;
	}
/** Sets the drawn size. */
	public final void setSize(long w, long h)
	{
		width = w;
		height = h;
	}
/** Sets the size of the hit box. */
	public final void setHitSize(long w, long h)
	{
		hitWidth = w;
		hitHeight = h;
	}
/** Makes the sprite an enemy of the given kind. */
	public final void setEnemy(int kind, boolean shootable, int health, long contactDamage)
	{
		this.kind = kind;
		this.shootable = shootable;
		this.health = health;
		this.contactDamage = contactDamage;
	}
/** Makes the sprite a shot of the given power and look. */
	public final void setShot(int power, int look)
	{
		this.power = power;
		this.look = look;
	}
/** Makes the sprite an item of the given kind, lying for the given milliseconds (0 for ever). */
	public final void setItem(int kind, long lifetime)
	{
		itemKind = kind;
		this.lifetime = lifetime;
	}
/**
 * Returns whether the hit box meets the given box.
 */
	public final boolean intersects(long left, long right, long top, long bottom)
	{
		// The comparisons are strict, so boxes that only touch don't meet. A zero hit size meets a
		// box only when its centre lies inside it.
		return (x - (hitWidth >> 1) < right) && (x + (hitWidth >> 1) > left)
			&& (y - (hitHeight >> 1) < bottom) && (y + (hitHeight >> 1) > top);
	}
/**
 * Returns whether the hit boxes of the two sprites meet.
 */
	public final boolean overlaps(Sprite other)
	{
		return intersects(other.x - (other.hitWidth >> 1), other.x + (other.hitWidth >> 1),
			other.y - (other.hitHeight >> 1), other.y + (other.hitHeight >> 1));
	}
/**
 * Stops the sprite where it is, once the level is finished.
 */
	public final void freeze()
	{
		frozen = true;
	}
/**
 * Advances the sprite.
 * @param dt the frame time in milliseconds
 * @param moveDt the frame time in seconds, 16.16 fixed point
 */
	public final void update(long dt, long moveDt)
	{
		// A frozen sprite doesn't count its delay either, so timed removals and animations stop as
		// well.
		if(frozen)
			return;
		// A negative start delay counts up towards 0; until then updateEnemy() and paint() skip
		// the enemy.
		delay += dt;
		switch(type)
		{
/** a shot is gone when it leaves the world */
			case 1 :
				move(moveDt);
				if(outside())
					remove();
				break;
/** an item with a lifetime is gone when it runs out */
			case 2 :
				if((lifetime > 0) && (delay >= lifetime))
					remove();
				break;
/** a marker shows while the attackers wait */
			case 3 :
				if(delay >= 1500)
					remove();
				break;
			case 4 :
				updateEnemy(dt, moveDt);
				break;
/** an energy item appears, then turns into the item */
			case 5 :
				if(delay >= 600)
				{
					// The cell is read from cellX and cellY, so they must be set when an appearing
					// sprite is made.
					MinerGame.revealEnergyItem(cellX, cellY);
					remove();
				}
				break;
/** an explosion plays and goes */
			case 7 :
				if(delay >= 400)
					remove();
				break;
		}
	}
/**
 * Moves and turns an enemy, and lets it go down when it is shot or destroyed.
 */
	private final void updateEnemy(long dt, long moveDt)
	{
/** an enemy does nothing before its time */
		if(delay < 0)
			return;
		// A destroyed enemy goes down on its next update whatever its health.
		if(destroyed || (health == 0))
		{
			goDown();
			return;
		}
		switch(kind)
		{
/** wave attackers come in along their heading, then circle to their side */
			case 3 :
			case 4 :
			case 5 :
				if(delay >= 1500)
				{
					// Kind 3 always turns towards positive angles, kind 4 towards negative ones,
					// and kind 5 uses its drift.
					long turn = drift;
					if(kind == 3)
						turn = 65536;
					if(kind == 4)
						turn = -65536;
					// The turn is 60 degrees a second; for a 50 ms frame (moveDt 3276), that is 60
					// * 3276 = 196560, about 3 degrees. The long product, at most 65536 * 60 *
					// 65536, doesn't overflow.
					heading += (turn * 60 * moveDt) >> 16;
				}
				move(moveDt);
				break;
/** level 4's attackers cross the world and steer towards the player's row; the leader speeds up */
			case 6 :
			{
				// turboDelay counts down only while it is positive, so the speed doubles once, on
				// the frame it reaches 0; 1000 ms at 50 ms frames doubles it on the 20th frame.
				if(leader && (turboDelay > 0) && ((turboDelay -= dt) <= 0))
					speed <<= 1;
				move(moveDt);
				// The vertical steering is half the speed, clamped to the distance left, so it
				// never overshoots the player's row.
				long step = ((speed >> 1) * moveDt) >> 16;
				y += Math.max(-step, Math.min(step, MinerGame.playerWorldY - y));
				wrap();
				break;
			}
/** level 5's attackers circle the free cell */
			case 7 :
				// The ring turns 90 degrees a second, one round in 4 s; 90 * moveDt is already
				// 16.16 degrees.
				orbitAngle += 90 * moveDt;
				// The position is set directly on a radius of 1572864, that is 24 world units, so
				// speed and heading play no part here.
				x = originX + ((MinerGame.cosFixed((int)(orbitAngle >> 16)) * 1572864L) >> 16);
				y = originY + ((MinerGame.sinFixed((int)(orbitAngle >> 16)) * 1572864L) >> 16);
				break;
/** asteroids wrap around the world */
			case 11 :
				move(moveDt);
				wrap();
				break;
/** the others fly straight and are gone once they have left the world */
			default :
				move(moveDt);
				if(outside())
					remove();
				break;
		}
	}
/**
 * The enemy explodes and is counted; the last of a wave drops a crystal, the
 * bonus attacker a bonus item and an asteroid splits into two smaller ones.
 */
	private final void goDown()
	{
		// An explosion in layer 1 is drawn above the player.
		Sprite sprite = create(7, false);
		sprite.setup(1, x, y, 0, 0);
		MinerGame.addKillScore(kind);
		MinerGame.countWaveKill(kind);
		// Each member's going down lowers the count once, and only the one that brings it to 0
		// drops the crystal.
		if((group != null) && (--group.x == 0))
			MinerGame.dropCrystal(x, y);
		if(kind == 1)
		{
			sprite = create(2, false);
			sprite.setup(0, x, y, 0, 0);
			sprite.setHitSize(524288L, 524288L);
			// The mask clears the sign bit, so % 4 gives 0 to 3 and the item kind is 2 to 5; the
			// item lies for 10 s with an 8 unit hit box.
			sprite.setItem(2 + (Device.random() & 0x7fffffff) % 4, 10000L);
		}
		if((kind == 11) && (splits > 0))
		{
			// The two pieces leave at 45 degrees to either side of the heading, 3/4 the drawn size
			// and 2/3 the hit size. Health equals the splits left: with splits 2, the pieces get
			// health 2 and splits 1, and their own pieces get health 1 and splits 0, which don't
			// split.
			for(int side = -45; side <= 45; side += 90)
			{
				sprite = create(4, false);
				sprite.setup(0, x, y, speed, (int)(heading >> 16) + side);
				sprite.setSize((width * 3) >> 2, (height * 3) >> 2);
				sprite.setHitSize((hitWidth << 1) / 3, (hitHeight << 1) / 3);
				sprite.setEnemy(11, true, splits, contactDamage);
				sprite.splits = splits - 1;
			}
		}
		remove();
	}
/**
 * Moves the sprite along its heading at its speed.
 */
	private final void move(long moveDt)
	{
		int angle = (int)(heading >> 16);
		// Shifting after each product keeps the long in range: speed per second times the seconds
		// of the frame.
		x += (((MinerGame.cosFixed(angle) * speed) >> 16) * moveDt) >> 16;
		y += (((MinerGame.sinFixed(angle) * speed) >> 16) * moveDt) >> 16;
	}
/**
 * Returns whether the sprite lies wholly outside the world.
 */
	private final boolean outside()
	{
		// The drawn size is used here, not the hit box, so a sprite is gone only once nothing of
		// it can show.
		return (x + (width >> 1) < 0) || (x - (width >> 1) > MinerGame.worldWidth)
			|| (y + (height >> 1) < 0) || (y - (height >> 1) > MinerGame.worldHeight);
	}
/**
 * Brings a sprite that left the world back in on the other side.
 */
	private final void wrap()
	{
		if(x + (width >> 1) < 0)
			x += MinerGame.worldWidth + width;
		else if(x - (width >> 1) > MinerGame.worldWidth)
			x -= MinerGame.worldWidth + width;
		if(y + (height >> 1) < 0)
			y += MinerGame.worldHeight + height;
		else if(y - (height >> 1) > MinerGame.worldHeight)
			y -= MinerGame.worldHeight + height;
	}
/**
 * Takes the sprite out of the game world.
 */
	private final void remove()
	{
		// This only queues the sprite in deadSprites.
		MinerGame.deadSprites.addElement(this);
	}
/**
 * Draws the sprite's frame at its place on the map.
 * @param g the Surface to draw on
 * @param ox the x-coordinate of the map on the Surface
 * @param oy the y-coordinate of the map on the Surface
 */
	public final void paint(Surface g, int ox, int oy)
	{
		int frame = 0;
		switch(type)
		{
			case 1 :
				// For example, look 2 with upgrade 1 gives 44 + 1 + 2 = 47.
				frame = shotFrame + upgrade + ((look - 1) << 1);
				break;
			case 2 :
				frame = itemFrame + itemKind;
				break;
			case 3 :
				// Markers from sides 0 and 2 share a frame, as do those from 1 and 3; sides 2 and
				// 3 are the mirrored ones drawn below.
				frame = markerFrame + (direction & 1);
				break;
			case 4 :
				if(delay < 0)
					return;
				if(kind == 11)
					frame = asteroidFrame + 2 - splits;
				else if(leader || master)
					frame = leaderFrame;
				else
					frame = enemyFrames[kind];
				break;
			case 5 :
				frame = appearFrame;
				break;
			case 7 :
				// The explosion moves on one frame per 100 ms, from 67 to 70, and stays on 70
				// until it is removed at 400 ms.
				frame = explosionFrame + (int)Math.min(3, delay / 100);
				break;
		}
		MinerGame.drawSprite(g, x, y, ox, oy, frame, (type == 3) && (direction == 2),
			(type == 3) && (direction == 3));
	}
}
