/*
 * Loads each shipped resource through the reader the game uses for it and checks the result: the
 * plain images, a bitmap font built from an image plus metrics, a sprite sheet built from an image
 * plus offsets, and the sound clips. Sounds are checked by comparing the list from players()
 * before and after prepare(), so each clip must add exactly one new player, or none for the crunch
 * clip where no Clip line is supported.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;

import org.junit.Test;

public class ResourceTest extends GameDriver {
  @Test
  public void everyResourceLoadsThroughItsReader() throws Exception {
    String[] images = { "logo", "startscreen", "menu", "map", "1", "2", "3", "4", "5" };
    for ( String name : images ) {
      Surface image = new Surface( name + ".image" );
      image.load();
      // Every image except the logo must cover at least 176 by 208, the same size later allocated
      // as the draw target; the logo only has to be non-empty.
      assertTrue( name, image.getWidth() >= ( name.equals( "logo" ) ? 1 : 176 ) );
      assertTrue( name, image.getHeight() >= ( name.equals( "logo" ) ? 1 : 208 ) );
    }

    Surface fontImage = new Surface( "font.image" );
    fontImage.load();
    BitmapFont font = new BitmapFont( fontImage, "font.metrics" );
    assertTrue( font.ascent > 0 && font.descent > 0 );
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 !?:.-"
        + "\u00e4\u00f6\u00fc\u00df\u00c4\u00d6\u00dc";
    for ( char c : chars.toCharArray() ) {
      // Each character, the umlauts and sharp s included, must measure wider than zero, and a
      // failure names the glyph.
      assertTrue( "glyph " + c, font.measure( String.valueOf( c ) ) > 0 );
    }

    Surface spritesImage = new Surface( "sprites.image" );
    spritesImage.load();
    SpriteSheet sheet = new SpriteSheet( spritesImage, "sprites.offsets" );
    assertEquals( 99, sheet.widths.length );
    Surface target = new Surface( 176, 208 );
    target.load();
    for ( int frame = 0; frame < 99; frame++ ) {
      // Every frame is drawn at the target's centre, 88 and 104, with the two flags true on even
      // frames and on every third frame, so each combination of flags is exercised.
      sheet.drawFrame( target, 88, 104, 1, 1, frame, frame % 2 == 0, frame % 3 == 0 );
    }

    String[] sounds = { "title", "game", "finish", "fail", "crunch" };
    for ( String name : sounds ) {
      // Copying the list before and after lets removeAll leave only the players this clip created.
      List<Object> before = new ArrayList<Object>( players() );
      SoundClip clip = new SoundClip( name + ".sound", name.equals( "crunch" ) ? 2 : 1 );
      clip.load();
      clip.prepare();
      List<Object> made = new ArrayList<Object>( players() );
      made.removeAll( before );
      // a WAV player needs an audio line, which machines without a sound device lack
      boolean line = !name.equals( "crunch" )
          || AudioSystem.isLineSupported( new Line.Info( Clip.class ) );
      assertEquals( name, line ? 1 : 0, made.size() );
    }
  }
}
