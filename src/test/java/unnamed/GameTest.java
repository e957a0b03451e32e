/*
 * Plays the game with GameDriver's simulated frames and key presses, and checks MinerGame's
 * private state by reflection. It covers the classic snake mode, the five planets of the action
 * mode, lives and the time limit, pausing, and typing a record name. Each test starts from a fresh
 * game with no settings record: play() leads to the "Ready!" phase and go() leaves it. A frame is
 * 50 ms, so frame counts stand for time; for example, 1200 frames are 60 seconds.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest extends GameDriver {
  /**
   * Indexed by playerDir, where 0 is right, 1 down, 2 left and 3 up; adding 1 to an index gives
   * the key of the next turn to the same side.
   */
  private static final int[] dirKeys = { Canvas.RIGHT, Canvas.DOWN, Canvas.LEFT, Canvas.UP };

  /** leaves the "Ready!" screen */
  private static void go() {
    // Waits 750 ms on the "Ready!" screen, then FIRE starts the play phase 3.
    frames( 15 );
    act( Canvas.FIRE );
    frames( 1 );
  }

  @Test
  public void classicSnakeEatsEnergyItemsAndBitesItself() throws Exception {
    play( 1 );
    assertEquals( "Ready!", 2, getInt( "phase" ) );
    go();
    assertEquals( 3, getInt( "phase" ) );

    // the energy item appears on a free cell, then turns into the item
    frames( 1 );
    // Taken one frame in, while the energy item is still appearing as a type 5 sprite; the 13
    // frames after it add 650 ms, past the 600 ms after which Sprite turns it into a type 2 item
    // in the same cell.
    Sprite appearing = sprites( 5 ).get( 0 );
    frames( 13 );
    assertTrue( sprites( 5 ).isEmpty() );
    Sprite item = sprites( 2 ).get( 0 );
    assertEquals( 1, item.itemKind );
    assertEquals( appearing.cellX, item.cellX );
    assertEquals( appearing.cellY, item.cellY );

    // no reversing, turns are queued
    act( Canvas.DOWN );
    step();
    assertEquals( 3, getInt( "playerDir" ) );
    act( Canvas.LEFT );
    act( Canvas.DOWN );
    step();
    step();
    assertEquals( 1, getInt( "playerDir" ) );

    long energy = ( Long ) get( "energy" );
    frames( 10 );
    assertTrue( "energy drains", ( Long ) get( "energy" ) < energy );

    driveTo( item.cellX, item.cellY );
    assertTrue( getInt( "score" ) > 0 );
    // In 16.16 fixed point, 2621440 is 40.0 and 65536 is 1.0, so eating one item must leave
    // moveDistance at 41.0.
    assertEquals( 2621440L + 65536L, get( "moveDistance" ) );
    assertTrue( ( Long ) get( "energy" ) > energy );
    step();
    assertEquals( 4 + 5, getInt( "trailTarget" ) );

    // three turns to the same side run into the trail
    int dir = getInt( "playerDir" );
    // With dir 3 (up), the keys are RIGHT, DOWN, LEFT, which loop the head back into its own
    // trail.
    for ( int turn = 1; turn <= 3; turn++ ) {
      act( dirKeys[ ( dir + turn ) & 3 ] );
    }
    frames( 20 );
    assertEquals( 5, getInt( "phase" ) );
    assertEquals( 0L, get( "energy" ) );
    // 70 frames, 3.5 s, for the end screen to hand over to the menu.
    frames( 70 );
    assertEquals( "back in the menu", 2, getInt( "state" ) );
    assertEquals( "A new Record!", 3, getInt( "nextState" ) );
  }

  @Test
  public void classicSnakeWrapsAndEndsWhenTheEnergyRunsOut() throws Exception {
    play( 1 );
    go();
    for ( int i = 0; i < 30; i++ ) {
      step();
    }
    // With 26 rows, 30 steps up end at row 18 only from row 22 (22 - 30 + 26 = 18), so the head
    // must wrap past the top.
    assertEquals( "wrapped from the top to the bottom", 18, getInt( "playerY" ) );
    // 600 frames, 30 s, with no item eaten.
    frames( 600 );
    assertEquals( 2, getInt( "state" ) );
    assertEquals( "Sorry!|No new Record.|Back", menu() );
  }

  @Test
  public void actionGoesThroughFivePlanetsOfThreeMissions() throws Exception {
    play( 0 );
    for ( int level = 1; level <= 5; level++ ) {
      for ( int stage = 1; stage <= 3; stage++ ) {
        assertEquals( 2, getInt( "phase" ) );
        assertEquals( GameData.planetNames[ level - 1 ] + " " + stage + ":", get( "levelLabel" ) );
        go();
        frames( 30 );
        switch ( stage ) {
          case 1:
            // For example, level 3 needs 20 items; each target is then met through reflection, so
            // the next frame must finish the mission.
            assertEquals( level * 5 + 5, getInt( "collectTarget" ) );
            assertFalse( "chasers attack", sprites( 4 ).isEmpty() );
            set( "collectedCount", get( "collectTarget" ) );
            break;
          case 2:
            assertEquals( level < 4 ? 5 : 6, getInt( "defeatTarget" ) );
            set( "defeatedCount", get( "defeatTarget" ) );
            break;
          case 3:
            assertTrue( getInt( "asteroidTarget" ) >= 7 );
            assertFalse( "asteroids", sprites( 4 ).isEmpty() );
            set( "asteroidKilled", get( "asteroidTarget" ) );
            break;
        }
        int score = getInt( "score" );
        frames( 1 );
        assertEquals( "Level Finished!", 2, getInt( "endReason" ) );
        String bonus = ( String ) get( "bonusText" );
        assertTrue( bonus, bonus.matches( "Bonus: \\d+x50" ) );
        // The digits start after the 7 characters "Bonus: ", so "Bonus: 12x50" must add 600
        // points.
        assertEquals( score + 50 * Integer.parseInt( bonus.substring( 7, bonus.indexOf( 'x' ) ) ),
            getInt( "score" ) );
        frames( 90 );
      }
      if ( level < 5 ) {
        assertEquals( "Next Destination:", 1, getInt( "phase" ) );
        assertEquals( level + 1, getInt( "level" ) );
        frames( 15 );
        act( Canvas.FIRE );
        frames( 15 );
      }
    }
    assertEquals( 2, getInt( "state" ) );
    assertEquals( "A new Record!", 3, getInt( "nextState" ) );
  }

  @Test
  public void actionGivesThreeTriesOfSixtySeconds() throws Exception {
    play( 0 );
    // Each try gives shieldTimer 100000 ms and runs 1200 frames, 60 s; timeLeft must then be 0 and
    // lives one lower, down to 0.
    for ( int lives = 2; lives >= 0; lives-- ) {
      go();
      set( "shieldTimer", 100000L );
      frames( 1200 );
      assertEquals( "Time is up!", 0L, get( "timeLeft" ) );
      assertEquals( 5, getInt( "phase" ) );
      assertEquals( lives, getInt( "lives" ) );
      frames( 70 );
    }
    assertEquals( "the game is over", 2, getInt( "state" ) );
  }

  @Test
  public void pauseFromSoftKeyOrHiddenCanvasThenCancel() throws Exception {
    play( 1 );
    go();
    soft( 0 );
    frames( 1 );
    assertEquals( "PAUSE", 4, getInt( "phase" ) );
    act( Canvas.FIRE );
    frames( 1 );
    assertEquals( "Continue", 3, getInt( "phase" ) );
    // Hiding the canvas must also pause the game.
    Device.canvas.hideNotify();
    frames( 2 );
    assertEquals( 4, getInt( "phase" ) );
    Device.canvas.showNotify();
    act( Canvas.DOWN );
    act( Canvas.FIRE );
    frames( 1 );
    assertEquals( "Game Cancelled", 3, getInt( "endReason" ) );
    frames( 70 );
    assertEquals( "back in the menu", 2, getInt( "state" ) );
  }

  @Test
  public void newRecordNameIsTypedWithMultiTap() throws Exception {
    play( 1 );
    go();
    set( "score", 120 );
    soft( 1 );
    act( Canvas.DOWN );
    act( Canvas.FIRE );
    frames( 70 );
    assertEquals( 3, getInt( "subState" ) );
    frames( 15 );
    soft( 1 );
    assertEquals( "Finished needs a name", 3, getInt( "nextState" ) );

    // A -1 waits 25 frames, 1.25 s, so that the next press begins a new character rather than
    // cycling the current one; 10 stands for the '*' key.
    int[] keys = { 4, 4, -1, 10, 2, -1, 1, 1, -1, 0, -1, 2, 2, 2, 2, -1 };
    for ( int key : keys ) {
      if ( key < 0 ) {
        frames( 25 );
      } else {
        press( key == 10 ? Canvas.KEY_STAR : Canvas.KEY_NUM0 + key );
      }
    }
    assertEquals( "hA- \u00e4", get( "playerName" ) );
    // The left soft key must delete the last character.
    soft( 0 );
    assertEquals( "hA- ", get( "playerName" ) );
    soft( 1 );
    assertEquals( "Classic:|hA-  120|Back", menu() );

    // Reloading reads the settings record, so the name must have been saved and read back.
    game.loadResources();
    assertEquals( "hA- ", new String( ( char[] ) get( "classicRecordName" ) ) );
  }
}
