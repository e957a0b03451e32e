/*
 * Checks the start-up and the menus with simulated frames and key presses: the sound question,
 * logo, title, cursor movement, volume option, deleting records, the records and help pages,
 * quitting and title music. Screen content is tested by sampling the 176 by 208 image that
 * GameDriver paints into. Menus are tested by reading menuLabels and menuCount through reflection.
 * Saved settings are tested by calling loadResources() again.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MenuTest extends GameDriver {

  /** the light pixels of the screen's text in the given rows */
  private static int lightPixels( int top, int bottom ) {
    // Reads rows top to bottom - 1; for example, rows 95 to 110 give 15 rows of 2640 pixels. A
    // pixel counts when its lowest byte, blue, is above 0xa0.
    int[] rgb = new int[ 176 * ( bottom - top ) ];
    screen.getRGB( rgb, 0, 176, 0, top, 176, bottom - top );
    int count = 0;
    for ( int pixel : rgb ) {
      if ( ( pixel & 0xff ) > 0xa0 ) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void startAsksForSoundThenShowsLogoTitleAndMenu() throws Exception {
    frames( 2 );
    assertTrue( "SOUND?", lightPixels( 95, 110 ) > 20 );
    assertTrue( "Yes and No", lightPixels( 195, 208 ) > 20 );
    soft( 1 );
    assertEquals( 0, getInt( "volume" ) );
    frames( 25 );
    int[] corner = new int[ 1 ];
    // Reads the single pixel at (2, 2).
    screen.getRGB( corner, 0, 1, 2, 2, 1, 1 );
    assertEquals( "the logo on white", 0xffffff, corner[ 0 ] & 0xffffff );
    frames( 90 );
    assertEquals( "the title screen", 2, getInt( "state" ) );
    assertTrue( "Press any Key", lightPixels( 190, 208 ) > 20 );
    act( Canvas.FIRE );
    frames( 30 );
    assertEquals( 2, getInt( "subState" ) );
    assertEquals( "Action|Classic|Records|Options|Help|Quit", menu() );
  }

  @Test
  public void menuCursorWrapsAround() throws Exception {
    toMenu( false );
    // With six items, UP from 0 wraps to 5, and two DOWNs then go 5, 0, 1.
    act( Canvas.UP );
    assertEquals( 5, getInt( "menuCursor" ) );
    act( Canvas.DOWN );
    act( Canvas.DOWN );
    assertEquals( 1, getInt( "menuCursor" ) );
  }

  @Test
  public void optionsVolumeIsSavedAndReadOnTheNextStart() throws Exception {
    toMenu( true );
    assertEquals( 3, getInt( "volume" ) );
    // Three UPs from Action (0) go 5, 4, 3, which is Options.
    act( Canvas.UP );
    act( Canvas.UP );
    act( Canvas.UP );
    act( Canvas.FIRE );
    assertEquals( "Volume: 3|Delete Records|Back", menu() );
    act( Canvas.UP );
    act( Canvas.UP );
    act( Canvas.RIGHT );
    assertEquals( "Volume: 4|Delete Records|Back", menu() );
    // holding repeats, up to 10
    Device.canvas.keyPressed( Device.canvas.getKeyCode( Canvas.RIGHT ) );
    frames( 100 );
    Device.canvas.keyReleased( Device.canvas.getKeyCode( Canvas.RIGHT ) );
    assertEquals( 10, getInt( "volume" ) );
    act( Canvas.LEFT );
    act( Canvas.DOWN );
    act( Canvas.DOWN );
    act( Canvas.FIRE );
    assertEquals( "Action|Classic|Records|Options|Help|Quit", menu() );
    assertNotNull( Device.loadRecord( "settings" ) );

    game.loadResources();
    toMenu( true );
    // The saved 9 must win over the 3 that answering Yes gives.
    assertEquals( 9, getInt( "volume" ) );
  }

  @Test
  public void deleteRecordsAsksAndClearsOnlyOnYes() throws Exception {
    toMenu( false );
    set( "classicRecordName", "Ann".toCharArray() );
    set( "classicRecordScore", 70 );
    act( Canvas.UP );
    act( Canvas.UP );
    act( Canvas.UP );
    act( Canvas.FIRE );
    act( Canvas.UP );
    act( Canvas.FIRE );
    assertEquals( "Really?|Yes|No", menu() );
    // This first FIRE must pick No; after the question opens again, UP moves to Yes.
    act( Canvas.FIRE );
    assertEquals( "No leaves them", 70, getInt( "classicRecordScore" ) );
    assertEquals( "Volume: 0|Delete Records|Back", menu() );
    act( Canvas.FIRE );
    act( Canvas.UP );
    act( Canvas.FIRE );
    assertEquals( 0, getInt( "classicRecordScore" ) );
    assertNotNull( "saved", Device.loadRecord( "settings" ) );
  }

  @Test
  public void recordsShowsEachModesRecord() throws Exception {
    toMenu( false );
    // Two DOWNs reach Records (2); FIRE on Back returns with the cursor still there, so the next
    // FIRE reopens the page.
    act( Canvas.DOWN );
    act( Canvas.DOWN );
    act( Canvas.FIRE );
    assertEquals( "No Records yet.|Back", menu() );
    act( Canvas.FIRE );
    set( "actionRecordName", "Bo".toCharArray() );
    set( "actionRecordScore", 1200 );
    act( Canvas.FIRE );
    assertEquals( "Action:|Bo 1200|Back", menu() );
  }

  @Test
  public void helpShowsTenPages() throws Exception {
    toMenu( false );
    act( Canvas.UP );
    act( Canvas.UP );
    act( Canvas.FIRE );
    assertEquals( "Guide the snake|using the four|direction keys.|More", menu() );
    // Nine more FIREs lead to page 10, and the last FIRE must return with the cursor on Help (4).
    for ( int page = 1; page < 10; page++ ) {
      act( Canvas.FIRE );
    }
    assertTrue( menu().startsWith( "The longer you" ) );
    assertTrue( menu().endsWith( "|Back" ) );
    act( Canvas.FIRE );
    assertEquals( 4, getInt( "menuCursor" ) );
  }

  @Test
  public void quitSavesTheSettingsAndEndsTheMidlet() throws Exception {
    toMenu( false );
    // UP from 0 reaches Quit (5); 15 frames let it end the loop.
    act( Canvas.UP );
    act( Canvas.FIRE );
    frames( 15 );
    assertTrue( Device.shutdown );
    // Run on this thread with shutdown already set, run() loads the resources and skips the loop.
    // onPause(true) then saves the settings, and because destroyed is false it calls
    // DCEGameMIDlet.instance.quit().
    Device.canvas.run();
    assertNotNull( Device.loadRecord( "settings" ) );
    Field destroyed = MIDlet.class.getDeclaredField( "destroyed" );
    destroyed.setAccessible( true );
    assertTrue( ( Boolean ) destroyed.get( midlet ) );
  }

  @Test
  public void titleMusicPlaysOnlyWithSound() throws Exception {
    // A copy, so that only the players made later are compared.
    List<Object> before = new ArrayList<Object>( players() );
    toMenu( false );
    assertEquals( before, players() );
    game.loadResources();
    toMenu( true );
    List<Object> made = new ArrayList<Object>( players() );
    made.removeAll( before );
    assertEquals( 1, made.size() );
    assertEquals( "audio/midi", ( ( Player ) made.get( 0 ) ).getContentType() );
  }
}
