package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import core.DCEGameMIDlet;

/**
 * Runs the game headless in MicroEmulator and drives it as Device's frame
 * loop does: key callbacks on Device.canvas, update(ms) and paint(Surface).
 */
public abstract class GameDriver {
  /**
   * The emulator is set up once per JVM, and the flag is shared by every test class.
   */
  private static boolean booted = false;
  protected static DCEGameMIDlet midlet;
  protected static MinerGame game;
  protected static Image screen;

  @Before
  public void startGame() throws Exception {
    if ( !booted ) {
      Headless headless = new Headless();
      // The private emulator field is reached to pass "--rms memory", so record stores live in
      // memory only.
      Field emulator = Headless.class.getDeclaredField( "emulator" );
      emulator.setAccessible( true );
      ( ( Common ) emulator.get( headless ) ).initParams(
          new ArrayList<String>( Arrays.asList( "--rms", "memory" ) ),
          new DeviceEntry( "Default device", null, "org/microemu/device/default/device.xml", true,
              false ), J2SEDevice.class );
      booted = true;
    }
    try {
      // Each test starts without saved settings; a missing store throws and is ignored.
      RecordStore.deleteRecordStore( "settings" );
    } catch ( Exception e ) {}
    midlet = new DCEGameMIDlet();
    game = new MinerGame();
    Field generator = Device.class.getDeclaredField( "generator" );
    generator.setAccessible( true );
    // A fixed seed makes item kinds and cells repeat from run to run, and the tests' expected
    // cells rely on it.
    generator.set( null, new Random( 7 ) );
    // 176 x 208 matches the size given to begin() and the pixel rows MenuTest reads.
    screen = Image.createImage( 176, 208 );
    // These flags are static and would otherwise carry over from the previous test.
    Device.paused = Device.shutdown = Device.destroyed = Device.interrupted = false;
    Device.clearKeys();
    // The game thread in View.run() is never started; frames() drives the game instead.
    game.loadResources();
  }

  /** runs the given number of 50 ms frames, painting each */
  protected static void frames( int count ) {
    for ( int i = 0; i < count; i++ ) {
      // Each frame is a fixed 50 ms, so 20 frames are 1 s; for example, frames(1200) is 60 s.
      game.update( 50 );
      Surface surface = new Surface();
      surface.begin( screen.getGraphics(), 176, 208 );
      game.paint( surface );
    }
  }

  protected static void press( int keyCode ) {
    Device.canvas.keyPressed( keyCode );
    // The key is down for exactly one frame.
    frames( 1 );
    Device.canvas.keyReleased( keyCode );
  }

  /** presses the key of a game action: Canvas.UP, LEFT, RIGHT, DOWN or FIRE */
  protected static void act( int action ) {
    press( Device.canvas.getKeyCode( action ) );
  }

  /** presses a soft key: 0 left, 1 right */
  protected static void soft( int n ) {
    // 0 gives -6, the left soft key, and 1 gives -7, the right one, as View.keyPressed() expects.
    press( -6 - n );
  }

  /** answers the sound question and goes on to the main menu */
  protected static void toMenu( boolean sound ) {
    frames( 2 );
    soft( sound ? 0 : 1 );
    frames( 100 );
    act( Canvas.FIRE );
    frames( 30 );
  }

  /** a private static field of MinerGame */
  protected static Object get( String name ) throws Exception {
    Field field = MinerGame.class.getDeclaredField( name );
    field.setAccessible( true );
    return field.get( null );
  }

  protected static void set( String name, Object value ) throws Exception {
    Field field = MinerGame.class.getDeclaredField( name );
    field.setAccessible( true );
    field.set( null, value );
  }

  /** the labels of the menu shown */
  protected static String menu() throws Exception {
    String[] labels = ( String[] ) get( "menuLabels" );
    return String.join( "|", Arrays.copyOf( labels, ( Integer ) get( "menuCount" ) ) );
  }

  protected static int getInt( String name ) throws Exception {
    return ( ( Number ) get( name ) ).intValue();
  }

  /** starts a game from the main menu: 0 Action, 1 Classic; returns in the "Ready!" phase */
  protected static void play( int item ) {
    toMenu( false );
    if ( item == 1 ) {
      act( Canvas.DOWN );
    }
    act( Canvas.FIRE );
    frames( 30 );
    if ( item == 0 ) {
      act( Canvas.FIRE );
      frames( 30 );
    }
  }

  /** the sprites of the given type in the game world */
  protected static ArrayList<Sprite> sprites( int type ) {
    ArrayList<Sprite> list = new ArrayList<Sprite>();
    for ( int i = 0; i < MinerGame.sprites.size(); i++ ) {
      Sprite sprite = ( Sprite ) MinerGame.sprites.elementAt( i );
      if ( sprite.type == type ) {
        list.add( sprite );
      }
    }
    return list;
  }

  /** runs frames until the snake's head has moved on by one cell */
  protected static void step() throws Exception {
    int x = getInt( "playerX" ), y = getInt( "playerY" );
    // The loop gives up after 20 frames (1 s) if the head doesn't move.
    for ( int i = 0; i < 20 && x == getInt( "playerX" ) && y == getInt( "playerY" ); i++ ) {
      frames( 1 );
    }
  }

  /** steers the snake towards the given cell, one step at a time, until the score changes */
  protected static void driveTo( int x, int y ) throws Exception {
    int score = getInt( "score" );
    // Each step is one cell, for at most 200 steps; the loop ends once the score changes, that is,
    // once the item is eaten.
    for ( int i = 0; i < 200 && score == getInt( "score" ); i++ ) {
      int dir = getInt( "playerDir" );
      // Adding the grid size before % keeps the result positive on the 22 x 26 grid; column 0
      // moving left gives 21.
      int nextX = ( getInt( "playerX" ) + GameData.dirX[ dir ] + 22 ) % 22;
      int nextY = ( getInt( "playerY" ) + GameData.dirY[ dir ] + 26 ) % 26;
      // Odd directions move vertically; the snake turns once the next cell is in the target's row.
      if ( ( dir & 1 ) == 1 && nextY == y && nextX != x ) {
        act( nextX < x ? Canvas.RIGHT : Canvas.LEFT );
      }
      if ( ( dir & 1 ) == 0 && nextX == x && nextY != y ) {
        act( nextY < y ? Canvas.DOWN : Canvas.UP );
      }
      step();
    }
  }

  /** the media players MicroEmulator has made and not closed */
  @SuppressWarnings( "unchecked" )
  protected static List<Object> players() throws Exception {
    Field field = MIDletBridge.class.getDeclaredField( "players" );
    field.setAccessible( true );
    return ( List<Object> ) field.get( null );
  }
}
