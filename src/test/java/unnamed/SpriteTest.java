/*
 * Drives a running action mission and checks sprite behaviour: shots hitting enemies, asteroids
 * splitting, wave and kill rewards, bonus items and the shield, and the markers and chasers near
 * mission start. Each test builds sprites with Sprite.create and its setters, or forces game state
 * through set and public fields. It then advances the game with frames and reads the outcome from
 * sprites, getInt and the MinerGame lists. The @Before setup runs before every test, so each one
 * starts inside an active mission.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest extends GameDriver {
  /**
   * The unit for positions and sizes below: 2097152 is 4 * cell, 1310720 is 2.5 * cell and 2621440
   * is 5 * cell.
   */
  private static final long cell = 524288L;

  /** an Action game in its first mission, running */
  @Before
  public void playAction() {
    play( 0 );
    frames( 15 );
    act( Canvas.FIRE );
    frames( 1 );
  }

  /** an enemy set up as MinerGame sets up its chasers and asteroids */
  private static Sprite enemy( int kind, long x, long y, int health ) {
    Sprite enemy = Sprite.create( 4, false );
    enemy.setup( 0, x, y, 0, 0 );
    enemy.setSize( 2097152L, 2097152L );
    enemy.setHitSize( 1310720L, 1310720L );
    // The last argument, 5 * cell, is the contactDamage the asteroid test filters on and the
    // energy the shield test expects one contact to cost.
    enemy.setEnemy( kind, true, health, 2621440L );
    return enemy;
  }

  /** an item lying on the snake's head */
  private static void itemOnPlayer( int kind ) throws Exception {
    Sprite item = Sprite.create( 2, false );
    // Placing the item at the player's world position with a one-cell hit box makes it overlap the
    // player, so the following frame applies it.
    item.setup( 0, ( Long ) get( "playerWorldX" ), MinerGame.playerWorldY, 0, 0 );
    item.setHitSize( cell, cell );
    item.setItem( kind, 0L );
    frames( 1 );
  }

  private static int shotsFired() {
    // Queuing every existing shot for removal first means the count after one frame holds only the
    // shots from this single press.
    for ( Sprite shot : sprites( 1 ) ) {
      MinerGame.deadSprites.addElement( shot );
    }
    act( Canvas.FIRE );
    frames( 1 );
    return sprites( 1 ).size();
  }

  @Test
  public void shotHitsAnEnemyWhichExplodesAndScores() throws Exception {
    Sprite target = enemy( 2, 4 * cell, 4 * cell, 1 );
    Sprite shot = Sprite.create( 1, false );
    // The shot starts two cells to the target's left on the same row, and the four frames below
    // must be enough for it to connect.
    shot.setup( 1, 2 * cell, 4 * cell, 4 * 2621440L, 0 );
    shot.setSize( cell, cell );
    shot.setHitSize( cell >> 1, cell >> 1 );
    shot.setShot( 1, 1 );
    // Read before the hit, so the later assertion checks exactly the 100 points of this kill.
    int score = getInt( "score" );
    frames( 4 );
    assertTrue( shot.spent );
    assertEquals( 0, target.health );
    assertFalse( MinerGame.sprites.contains( target ) );
    assertFalse( "explosion", sprites( 7 ).isEmpty() );
    assertEquals( score + 100, getInt( "score" ) );
  }

  @Test
  public void asteroidSplitsTwiceSevenKillsInAll() throws Exception {
    Sprite rock = enemy( 11, 5 * cell, 5 * cell, 3 );
    // With splits at 2 the rock yields two rocks with splits 1, and each of those yields two with
    // splits 0, so the rounds find 1, 2 and 4 rocks, and 1 + 2 + 4 = 7 kills.
    rock.splits = 2;
    frames( 1 );
    int[] alive = { 1, 2, 4 };
    for ( int round = 0; round < 3; round++ ) {
      ArrayList<Sprite> rocks = new ArrayList<Sprite>();
      for ( Sprite sprite : sprites( 4 ) ) {
        // Sprites with a negative delay are skipped, and a contactDamage of 5 * cell separates the
        // rocks from other sprites in this list.
        if ( sprite.contactDamage == 2621440L && sprite.delay >= 0 ) {
          rocks.add( sprite );
        }
      }
      assertEquals( alive[ round ], rocks.size() );
      for ( Sprite sprite : rocks ) {
        assertEquals( 2 - round, sprite.splits );
        sprite.destroyed = true;
      }
      frames( 1 );
    }
    assertEquals( 7, getInt( "asteroidKilled" ) );
  }

  @Test
  public void lastKillOfAWaveDropsACrystalThatLastsTenSeconds() throws Exception {
    set( "collectedCount", get( "collectTarget" ) );
    frames( 100 );
    act( Canvas.FIRE );
    frames( 100 );
    Point group = null;
    ArrayList<Sprite> wave = new ArrayList<Sprite>();
    for ( Sprite sprite : sprites( 4 ) ) {
      // The first enemy with a non-negative delay fixes the group, and only enemies holding that
      // same Point, compared by reference, join the wave.
      if ( sprite.delay >= 0 && ( group == null || sprite.group == group ) ) {
        group = sprite.group;
        wave.add( sprite );
      }
    }
    assertEquals( 3, wave.size() );
    for ( Sprite attacker : wave ) {
      assertTrue( "no crystal before the last", sprites( 2 ).isEmpty() );
      attacker.destroyed = true;
      // Two frames per kill let each destruction be processed before the next check that no
      // crystal has appeared.
      frames( 2 );
    }
    assertEquals( 3, getInt( "waveKilled" ) );
    Sprite crystal = sprites( 2 ).get( 0 );
    assertEquals( 6, crystal.itemKind );
    // The crystal is item kind 6, also worth 500 points in the bonus test, and it must be gone
    // once these 200 frames have passed.
    frames( 200 );
    assertFalse( MinerGame.sprites.contains( crystal ) );
  }

  @Test
  public void everyFifthKillBringsAnAttackerWithABonusItem() throws Exception {
    for ( int i = 0; i < 5; i++ ) {
      // Five kills in one go reach the fifth kill; the carrier they bring is recognised by its
      // contactDamage of 1638400, which is 3.125 * cell.
      enemy( 2, 3 * cell, 3 * cell, 1 ).destroyed = true;
    }
    frames( 3 );
    Sprite carrier = null;
    for ( Sprite sprite : sprites( 4 ) ) {
      if ( sprite.contactDamage == 1638400L ) {
        carrier = sprite;
      }
    }
    carrier.health = 0;
    frames( 2 );
    int kind = sprites( 2 ).get( 0 ).itemKind;
    assertTrue( kind >= 2 && kind <= 5 );
  }

  @Test
  public void bonusItemsChangeWeaponsShieldAndBomb() throws Exception {
    // Kinds 2 and 3 each switch weapon on the first pickup and upgrade it on the second, so the
    // shot counts run 1, 2, 3, then 2, 3.
    assertEquals( "single shot", 1, shotsFired() );
    itemOnPlayer( 2 );
    assertEquals( "spread shot", 2, shotsFired() );
    itemOnPlayer( 2 );
    assertEquals( "upgraded spread shot", 3, shotsFired() );
    itemOnPlayer( 3 );
    assertEquals( "cluster shot", 2, shotsFired() );
    itemOnPlayer( 3 );
    assertEquals( "upgraded cluster shot", 3, shotsFired() );

    Sprite far = enemy( 2, 3 * cell, 3 * cell, 1 );
    itemOnPlayer( 5 );
    assertTrue( "the bomb destroys every enemy", far.destroyed );

    itemOnPlayer( 4 );
    long energy = ( Long ) get( "energy" );
    Sprite near = enemy( 2, ( Long ) get( "playerWorldX" ), MinerGame.playerWorldY, 1 );
    frames( 2 );
    assertTrue( near.destroyed );
    assertEquals( "the shield holds", energy, get( "energy" ) );
    set( "shieldTimer", 0L );
    near = enemy( 2, ( Long ) get( "playerWorldX" ), MinerGame.playerWorldY, 1 );
    frames( 2 );
    assertEquals( "contact costs energy", energy - 2621440L, get( "energy" ) );

    int score = getInt( "score" );
    itemOnPlayer( 6 );
    assertEquals( "crystal", score + 500, getInt( "score" ) );
    assertEquals( 1, getInt( "defeatedCount" ) );
  }

  @Test
  public void markersGoAndChasersLeaveTheWorld() throws Exception {
    frames( 20 );
    ArrayList<Sprite> chasers = sprites( 4 );
    assertEquals( 3, chasers.size() );
    assertEquals( 3, sprites( 3 ).size() );
    frames( 40 );
    assertTrue( sprites( 3 ).isEmpty() );
    set( "shieldTimer", 100000L );
    frames( 200 );
    for ( Sprite chaser : chasers ) {
      assertFalse( MinerGame.sprites.contains( chaser ) );
    }
  }
}
