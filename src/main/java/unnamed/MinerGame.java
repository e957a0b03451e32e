package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class MinerGame extends Device implements GameData {

  /** character constant for an empty array */
  private static final char[] emptyChars = new char[0];
  /** volume value stored in the settings record */
  private static int savedVolume = 0;
  private static char[] actionRecordName = null;
  private static int actionRecordScore = 0;
  private static char[] classicRecordName = null;
  private static int classicRecordScore = 0;
  private static int volume = 0;

  // state
  private static int state = 0;
  /** smoothed frame time in milliseconds */
  private static long smoothedFrameTime = 0;
  /** fade-in timer of the current screen */
  private static long stateTimer = 0;
  /** fade-out timer of the current screen (0 while not fading out) */
  private static long subTimer = 0;
  /** timer for the periodic call of the resource manager */
  private static long soundTimer = 0;

  private static Surface fontImage = null;
  private static BitmapFont font = null;
  private static int lineHeight = 0;

  /** multi-tap text input used for entering the record name */
  private static MultiTapInput keyInput = null;

  // logo state

  /** phase of the boot screens (0 sound question, 1 logo, 2 logo fade out) */
  private static int bootPhase = 0;
  private static Surface logoImage = null;


  // main menu state

  private static int subState = 0;
  private static int nextState = 0;
  private static long idleTimer = 0;


  // resources loaded for the main menu

  private static Surface startScreenImage = null;
  private static Surface menuBackgroundImage = null;
  private static SoundClip titleSound = null;
  private static ResourceManager menuResources = null;


  private static long holdTimer = 0;


  // menu cursor items
  private static String[] menuLabels = new String[10];
  private static int[] menuActions = new int[10];


  private static int menuCount = 0;
  private static int menuFirst = 0;
  private static int menuLast = 0;
  private static int menuCursor = 0;
  private static int menuReturnCursor = 0;
  private static int savedMenuCursor = 0;

  /** true if the volume value was changed and needs to be saved */
  private static boolean volumeChanged = false;


  // main menu - help page


  /** index of the displayed help text page */
  private static int helpPage = 0;


  // main menu - enter highscore state

  /** name buffer for the new player */
  private static char[] nameBuffer = new char[10];
  /** if true, the shift key was pressed before the next character */
  private static boolean shiftKey = false;
  /** if true, the next character input is capitalized */
  private static boolean capitalizeNext = false;
  /** current number of characters in the name */
  private static int nameLength = 0;
  /** index of the next name character to set */
  private static int nameCursor = 0;
  /** the currently entered player name */
  private static String playerName = null;

  /** score value that caused the record entry screen to appear */
  private static int pendingRecordScore = 0;
  /** type of the new record we're setting (1 = action, 2 = classic) */
  private static int pendingRecordType = 0;


  /** action code for the pending menu transition */
  private static int transitionCode = 0;


  // sprite tables depending on the driving direction

  private static final boolean[] dirMirrorX = { false, false, true, false };
  private static final boolean[] dirMirrorY = { false, false, false, true };
  private static final int[] dirSprite = { 13, 14, 13, 14 };
  private static final int[] dirOverlay = { 15, 25, 15, 25 };

  // trail tile tables indexed by (old direction << 2 | new direction)

  private static final int[] turnSprite = { 35, 37, 35, 37, 37, 36, 37, 36, 35, 37, 35, 37, 37,
      36, 37, 36 };
  private static final boolean[] turnMirrorX = { false, false, false, false, true, false, false,
      false, false, true, false, true, true, false, false, false };
  private static final boolean[] turnMirrorY = { false, false, false, true, true, false, true,
      false, false, false, false, true, false, false, false, false };


  // game state values

  /** game mode currently active */
  private static int gameMode = 0;
  /** current state of the game in the game loop */
  private static int phase = 0;
  private static int nextPhase = 0;
  /** timer that is counted up each frame and reset on some phase changes */
  private static long phaseTime = 0;
  /** current level number */
  private static int level = 0;
  /** number of the currently loaded level image */
  private static int loadedLevel = 0;
  /** stage within the current level */
  private static int stage = 0;
  /** current score value */
  private static int score = 0;
  /** current player energy level (0-100 in fixed point: 6553600) */
  private static long energy = 0;
  /** player lives count */
  private static int lives = 0;
  /** time remaining on the clock (action mode) */
  private static long timeLeft = 0;
  /** weapon type (0 single shot, 1 spread shot, 2 cluster shot) */
  private static int weaponType = 0;
  /** spread shot upgrade level */
  private static int spreadLevel = 0;
  /** cluster shot upgrade level */
  private static int clusterLevel = 0;
  /** remaining time of the invulnerability power-up */
  private static long shieldTimer = 0;


  // game world data

  /** width of the world in tiles */
  private static int mapWidth = 0;
  /** height of the world in tiles */
  private static int mapHeight = 0;
  /** map data array */
  private static int[] cells = null;
  /** width of the world in fixed point */
  public static long worldWidth = 0;
  /** height of the world in fixed point */
  public static long worldHeight = 0;
  /** drawing offset on screen (x-position of the map) */
  private static int viewX = 0;
  /** drawing offset on screen (y-position of the map) */
  private static int viewY = 0;
  /** width of the map on screen */
  private static int viewWidth = 0;
  /** height of the map on screen */
  private static int viewHeight = 0;
  /** sprite resource image */
  private static Surface spritesImage = null;
  /** off-screen image of the game map */
  private static Surface mapImage = null;
  /** game sound */
  private static SoundClip gameSound = null;
  /** crunching sound played when collecting an energy item in classic mode */
  private static SoundClip crunchSound = null;
  /** sound played when a level is finished */
  private static SoundClip finishSound = null;
  /** failed sound played when player is destroyed */
  private static SoundClip failSound = null;
  /** resource manager for the game images and sounds */
  private static ResourceManager gameResources = null;
  /** frame offsets of the sprites image */
  private static SpriteSheet spriteSheet = null;
  /** created sprites in the game world */
  public static Vector sprites = null;
  /** sprites waiting to be added to the game world */
  public static Vector pendingSprites = null;
  /** sprites to be removed from "sprites" */
  public static Vector deadSprites = null;



  // high level state

  /** key events list for storing buffered keys (player movement) */
  private static int[] moveQueue = new int[8];
  /** array index of most recent added entry */
  private static int queueTail = 0;
  /** array index of most recent removed entry */
  private static int queueHead = 0;
  /** image for the world (backdrop) */
  private static Surface tilesImage = null;
  /** player speed (fixed point distance per second) */
  private static long moveDistance = 0;
  /** position of the player in tile cells */
  private static int playerX = 0;
  /** position of the player in tile cells */
  private static int playerY = 0;
  /** driving direction */
  private static int playerDir = 0;
  /** position of the trail end in tile cells */
  private static int tailX = 0;
  /** position of the trail end in tile cells */
  private static int tailY = 0;
  /** driving direction of the trail end */
  private static int tailDir = 0;
  /** current length of the trail */
  private static int trailLength = 0;
  /** target length of the trail */
  private static int trailTarget = 0;
  /** step progress (distance traveled within a cell) */
  private static long stepProgress = 0;
  /** current player x-position in fixed point world coordinates */
  private static long playerWorldX = 0;
  /** current player y-position in fixed point world coordinates */
  public static long playerWorldY = 0;
  /** current trail end x-position in fixed point world coordinates */
  private static long tailWorldX = 0;
  /** current trail end y-position in fixed point world coordinates */
  private static long tailWorldY = 0;
  /** growth added to the trail length on the next step */
  private static int trailGrowth = 0;
  /** true while an energy item is on the map */
  private static boolean energyItemOnMap = false;

  private static long drainRate = 0;
  private static long distanceStep = 0;
  private static int growthStep = 0;
  private static long energyRefill = 0;
  private static String levelLabel;
  private static int killCounter = 0;
  private static String collectText;
  private static int collectedCount = 0;
  private static int collectTarget = 0;
  private static long spawnTimer = 0;
  private static long spawnInterval = 0;
  private static String defeatText;
  private static int defeatedCount = 0;
  private static int defeatTarget = 0;
  private static boolean waveDone = false;
  private static int waveSpawned = 0;
  private static int waveKilled = 0;
  private static long waveTimer = 0;
  private static long waveInterval = 0;
  private static int waveCount = 0;
  private static int asteroidTarget = 0;
  private static int asteroidSpawned = 0;
  private static int asteroidKilled = 0;
  private static long asteroidTimer = 0;
  private static long asteroidInterval = 0;
  private static String livesText;
  private static String bonusText;
  private static int pauseChoice = 0;
  private static int endReason = 0;
  private static int randomX = 0;
  private static int randomY = 0;
  private static long spawnX = 0;
  private static long spawnY = 0;
  private static long spawnAngle = 0;
  private static long targetX = 0;
  private static long targetY = 0;
  private static int spawnSide = 0;


  /**
   * load the resources required for the menus and read the settings record
   */
  public final void loadResources() {

    // font for the whole game.
    fontImage = new Surface( "font.image" );
    fontImage.load();
    font = new BitmapFont( fontImage, "font.metrics" );
    font.letterSpacing = 1;
    lineHeight = ( font.ascent + font.descent );

    // key input state

    keyInput = new MultiTapInput();
    keyInput.setTimeout( 1000 );
    keyInput.addKeyChars( 1, new char[] { '.', '-' } );
    keyInput.addKeyChars( 2, new char[] { 'ä' } );
    keyInput.addKeyChars( 6, new char[] { 'ö' } );
    keyInput.addKeyChars( 7, new char[] { 'ß' } );
    keyInput.addKeyChars( 8, new char[] { 'ü' } );
    keyInput.addKeyChars( 0, new char[] { ' ' } );

    // read config and records
    savedVolume = 3;
    actionRecordName = emptyChars;
    actionRecordScore = 0;
    classicRecordName = emptyChars;
    classicRecordScore = 0;
    byte[] bytes = Device.loadRecord( "settings" );
    if ( bytes != null ) {
      DataInputStream in = new DataInputStream( new ByteArrayInputStream( bytes ) );
      try {
        savedVolume = in.readInt();
        actionRecordName = new char[ in.readInt() ];
        for ( int i = 0; i < actionRecordName.length; i++ ) {
          actionRecordName[i] = in.readChar();
        }
        actionRecordScore = in.readInt();
        classicRecordName = new char[ in.readInt() ];
        for ( int i = 0; i < classicRecordName.length; i++ ) {
          classicRecordName[i] = in.readChar();
        }
        classicRecordScore = in.readInt();
        in.close();
      } catch ( Exception ex ) {}
    }
    volume = savedVolume;

    System.gc();

    // enter "boot" state
    state = 1;
    stateTimer = 600;
    subTimer = 0;
    bootPhase = 0;
    logoImage = new Surface( "logo.image" );
    logoImage.load();
    Device.resetFrameTimer();
  }

  /**
   * advance the current state by the given frame time
   */
  public final void update( long deltaTime ) {

    // adapt our timestep to the current frame time and minimize jitter
    if ( smoothedFrameTime == 0 ) {
      smoothedFrameTime = deltaTime;
    }
    long timeStep = smoothedFrameTime;
    if ( deltaTime < smoothedFrameTime ) {
      timeStep = ( smoothedFrameTime + deltaTime * 3 ) >> 2;
    }
    if ( deltaTime > smoothedFrameTime ) {
      timeStep = ( ( smoothedFrameTime * 3 ) + deltaTime ) >> 2;
    }
    smoothedFrameTime = timeStep;

    // if the time step is larger than 150ms we limit it again to avoid too large world jumps
    timeStep = Math.min( 150, timeStep );

    // update current state machine
    switch ( state ) {
      case 1: {
        switch ( bootPhase ) {

          // ask for sound, wait until one of the soft keys is pressed
          case 0: {
            boolean soundOn = Device.softKeyPressed( 0 );
            if ( !soundOn && !Device.softKeyPressed( 1 ) ) {
              break;
            }
            if ( !soundOn ) {
              volume = 0;
            }
            stateTimer = -500;
            bootPhase = 1;
            return;
          }

          // show the logo for a while
          case 1:
            stateTimer += timeStep;
            if ( stateTimer >= 2600 ) {
              bootPhase = 2;
            }
            break;

          // fade out the logo and then show the title screen
          case 2:
            subTimer += timeStep;
            if ( subTimer >= 1100 ) {
              logoImage.release();
              logoImage = null;
              System.gc();
              showScreen( 1, 0 );
              return;
            }
            break;
        }
        Device.clearKeys();
        return;
      }

        // state - main menu
      case 2: {

        // switch to the state as requested last frame
        subState = nextState;
        idleTimer += timeStep;

        switch ( subState ) {

          // main menu title screen
          case 1:

            // fade in first, don't read keys meanwhile
            if ( stateTimer < 600 ) {
              stateTimer += timeStep;
              break;
            }

            // fade out and then switch to the menu
            if ( subTimer > 0 ) {
              if ( subTimer >= 600 ) {
                subTimer = 0;
                stateTimer = 0;
                nextState = 2;
                return;
              }
              subTimer += timeStep;
              break;
            }

            // select key switches to the next state
            if ( Device.keyPressed( Canvas.FIRE ) ) {
              subTimer = 1;
            }
            break;

          // menu screens
          case 2: {

            // fade in first, don't read keys meanwhile
            if ( stateTimer < 600 ) {
              stateTimer += timeStep;
              break;
            }

            // fade out and then perform the pending transition
            if ( subTimer > 0 ) {
              if ( subTimer >= 600 ) {
                subTimer = 0;
                stateTimer = 0;
                nextState = 4;
                return;
              }
              subTimer += timeStep;
              break;
            }

            boolean keyUp = Device.keyPressed( Canvas.UP );
            boolean keyDown = Device.keyPressed( Canvas.DOWN );
            boolean keyLeft = Device.keyPressed( Canvas.LEFT );
            boolean keyRight = Device.keyPressed( Canvas.RIGHT );
            boolean keySelect = Device.keyPressed( Canvas.FIRE );
            boolean keyLeftDown = Device.keyDown( Canvas.LEFT );
            boolean keyRightDown = Device.keyDown( Canvas.RIGHT );

            // if user holds either left or right key, we count the time it is held and interpret it
            // as a regular key press after an amount of time
            if ( keyLeftDown | keyRightDown ) {
              holdTimer += timeStep;
              if ( holdTimer >= 500 ) {
                keyLeft |= keyLeftDown;
                keyRight |= keyRightDown;
                holdTimer = 400;
              }
            } else {
              holdTimer = 0;
            }
            if ( keyUp ) {
              menuCursor--;
              if ( menuCursor < menuFirst ) {
                menuCursor = menuLast;
              }
              idleTimer = 0;
            }
            if ( keyDown ) {
              menuCursor++;
              if ( menuCursor > menuLast ) {
                menuCursor = menuFirst;
              }
              idleTimer = 0;
            }
            if ( keyLeft ) {
              switch ( menuActions[ menuCursor ] ) {

                  // decrease the volume
                case 6:
                  if ( volume > 0 ) {
                    volume--;
                    if ( volume == 0 ) {
                      titleSound.stop();
                    }
                    menuLabels[ menuCursor ] = new StringBuffer( "Volume: " ).append( volume )
                        .toString();
                    volumeChanged = true;
                    titleSound.setVolume( volume * 10 );
                  }
                  break;
              }
            }
            if ( keyRight ) {
              switch ( menuActions[ menuCursor ] ) {

                  // increase the volume
                case 6:
                  if ( volume < 10 ) {
                    boolean soundTurnedOn = ( volume == 0 );
                    volume++;
                    menuLabels[ menuCursor ] = new StringBuffer( "Volume: " ).append( volume )
                        .toString();
                    volumeChanged = true;
                    titleSound.setVolume( volume * 10 );
                    if ( soundTurnedOn ) {
                      titleSound.play( 0 );
                    }
                  }
                  break;
              }
            }
            if ( keySelect ) {
              int action = menuActions[ menuCursor ];
              switch ( action ) {

                  // main menu: select action mode
                case 1:
                  subTimer = 1;
                  transitionCode = 2;
                  break;

                  // main menu: select classic mode
                case 2:
                  subTimer = 1;
                  transitionCode = 3;
                  break;

                  // main menu: select records item
                case 3:
                  idleTimer = 0;
                  menuReturnCursor = menuCursor;
                  showRecordsMenu();
                  break;

                  // main menu: select options item
                case 4:
                  idleTimer = 0;
                  menuReturnCursor = menuCursor;
                  volumeChanged = false;
                  showOptionsMenu();
                  break;

                  // options menu: leave the options menu
                case 5:
                  if ( volumeChanged ) {
                    saveRecords();
                  }
                  idleTimer = 0;
                  showMainMenu();
                  break;

                  // options menu: show clear records confirmation message
                case 7:
                  idleTimer = 0;
                  savedMenuCursor = menuCursor;
                  menuCount = 0;
                  menuLabels[ menuCount ] = "Really?";
                  menuActions[ menuCount++ ] = 0;
                  menuLabels[ menuCount ] = "Yes";
                  menuActions[ menuCount++ ] = 8;
                  menuLabels[ menuCount ] = "No";
                  menuActions[ menuCount++ ] = 9;
                  menuFirst = 1;
                  menuLast = menuCount - 1;
                  menuCursor = menuLast;
                  break;

                  // confirmation: delete the records
                case 8:

                  // confirmation: leave the confirmation message
                case 9:
                  if ( action == 8 ) {
                    actionRecordName = emptyChars;
                    actionRecordScore = 0;
                    classicRecordName = emptyChars;
                    classicRecordScore = 0;
                    saveRecords();
                  }
                  idleTimer = 0;
                  showOptionsMenu();
                  menuCursor = savedMenuCursor;
                  break;

                  // main menu: select help item
                case 10:
                  idleTimer = 0;
                  menuReturnCursor = menuCursor;
                  helpPage = 0;
                  showHelpMenu();
                  break;

                  // help menu: select more item
                case 11:
                  idleTimer = 0;
                  helpPage += 1;
                  showHelpMenu();
                  break;

                  // back to main menu
                case 12:
                  idleTimer = 0;
                  showMainMenu();
                  break;

                  // main menu: quit
                case 13:
                  subTimer = 1;
                  transitionCode = 4;
                  break;
              }
            }
            break;
          }

          // enter record name screen
          case 3: {

            // fade in first, don't read keys meanwhile
            if ( stateTimer < 600 ) {
              stateTimer += timeStep;
              if ( stateTimer >= 600 ) {
                idleTimer = 0;
              }
              break;
            }

            // feed the frame time to the multi-tap input and handle its result
            boolean renderName = false;
            switch ( keyInput.tick( timeStep ) ) {

              // no character key, process the other keys
              case 0:

                // shift key: capitalize the next character
                if ( Device.keyTyped( 10 ) || Device.keyTyped( 11 ) ) {
                  shiftKey = true;
                  nameCursor = nameLength;
                  keyInput.reset();
                  break;
                }

                // delete the last character
                if ( Device.softKeyPressed( 0 ) || Device.keyPressed( Canvas.LEFT ) ) {
                  capitalizeNext = false;
                  if ( nameLength > 0 ) {
                    nameCursor = --nameLength;
                    keyInput.reset();
                    renderName = true;
                  }
                  break;
                }

                // finish the current character
                if ( Device.keyPressed( Canvas.FIRE ) || Device.keyPressed( Canvas.RIGHT ) ) {
                  capitalizeNext = false;
                  nameCursor = nameLength;
                  keyInput.reset();
                  break;
                }

                // save the record ("Finished")
                if ( Device.softKeyPressed( 1 ) && nameLength > 0 ) {
                  switch ( pendingRecordType ) {

                    // type "1" = action record
                    case 1:
                      actionRecordName = playerName.toCharArray();
                      actionRecordScore = pendingRecordScore;
                      break;

                      // type "2" = classic record
                    case 2:
                      classicRecordName = playerName.toCharArray();
                      classicRecordScore = pendingRecordScore;
                      break;
                  }

                  // save the records and show them
                  saveRecords();
                  showRecordsMenu();
                  nextState = 2;
                  idleTimer = 0;
                  return;
                }
                break;

              // append a new character to the input buffer
              case 1:
                capitalizeNext = shiftKey;
                shiftKey = false;
                nameCursor = nameLength;
                if ( nameLength < 10 ) {
                  char keyChar = keyInput.getCurrentChar();
                  if ( capitalizeNext ) {
                    keyChar = Character.toUpperCase( keyChar );
                  }
                  nameBuffer[ nameLength ] = keyChar;
                  nameLength++;
                  renderName = true;
                }
                break;

              // modify character at current cursor
              case 2:
                if ( nameCursor < 10 ) {
                  char keyChar = keyInput.getCurrentChar();
                  if ( capitalizeNext ) {
                    keyChar = Character.toUpperCase( keyChar );
                  }
                  nameBuffer[ nameCursor ] = keyChar;
                  renderName = true;
                }
                break;

              // current character finished, start writing the next letter
              case 3:
                capitalizeNext = false;
                nameCursor = nameLength;
                break;
            }

            // if the name changed, merge name buffer into string
            if ( renderName ) {
              playerName = String.valueOf( nameBuffer, 0, nameLength );
            }
            break;
          }

          // perform the pending transition
          case 4:
            switch ( transitionCode ) {

              // return to the title screen
              case 1:
                nextState = 1;
                return;

              case 2:
              case 3:
              case 4:
                menuResources.releaseAll();
                System.gc();
                switch ( transitionCode ) {

                  // action mode
                  case 2:
                    startGame( 1 );
                    return;

                    // classic mode
                  case 3:
                    startGame( 2 );
                    return;

                    // exit game
                  case 4:
                    Device.quit();
                    break;
                }
                break;
            }
            return;
        }

        if ( ( soundTimer += timeStep ) >= 1000 ) {
          soundTimer = 0;
          menuResources.resumeSounds();
        }
        Device.clearKeys();
        return;
      }

        // state - game
      case 3:
        updateGame( timeStep );
        break;
    }
  }

  /**
   * render the current state into the given graphics object
   *
   * @param g
   *          current graphics object to send rendering commands into
   */
  public final void paint( Surface g ) {

    // render the fade transition as a closing frame around the screen
    long diff = Math.max( subTimer, ( 600 - stateTimer ) );
    if ( diff > 0 ) {
      g.setColor( 0 );

      // fully faded: black screen only
      if ( diff >= 600 ) {
        g.fillRect( 0, 0, 176, 208 );
        return;
      }

      // partially faded: fill the border and clip to the remaining area
      if ( diff > 0 ) {
        int hw = (int) ( 88 * diff / 600 );
        int hh = (int) ( 104 * diff / 600 );
        int innerWidth = 176 - ( hw << 1 );
        int innerHeight = 208 - ( hh << 1 );
        g.fillRect( 0, 0, 176, hh );
        g.fillRect( 0, 208 - hh, 176, hh );
        g.fillRect( 0, hh, hw, innerHeight );
        g.fillRect( 176 - hw, hh, hw, innerHeight );
        if ( innerWidth == 0 || innerHeight == 0 ) {
          return;
        }
        g.setClip( hw, hh, innerWidth, innerHeight );
      }
    }

    switch ( state ) {
      case 1:
        if ( bootPhase == 0 ) {
          g.setColor( 0 );

          // fill screen with black color
          g.fillRect( 0, 0, 176, 208 );
          font.drawText( g, "SOUND?", 88, 104, 1, 1 );
          font.drawText( g, "Yes", 1, 207, 0, 2 );
          font.drawText( g, "No", 175, 207, 2, 2 );
          return;
        }

        // fill screen with white color
        g.setColor( 16777215 );
        g.fillRect( 0, 0, 208, 208 );

        // draw the logo centered
        g.drawSurface( logoImage, ( 176 - logoImage.getWidth() ) >> 1,
            ( 208 - logoImage.getHeight() ) >> 1 );
        return;

        // state - main menu
      case 2: {
        boolean showActions = stateTimer >= 600 && subTimer == 0;
        switch ( subState ) {

            // title screen
          case 1:

            // title image
            g.drawSprite( startScreenImage, 0, 0, ( startScreenImage.getWidth() - 176 ) >> 1,
                ( startScreenImage.getHeight() - 208 ) >> 1, 176, 208 );

            // blinking "press any key" text
            if ( showActions ) {
              font.letterSpacing = 1 + GameData.blinkSpacing[ ( int ) idleTimer / 100 & 3 ];
              font.drawText( g, "Press any Key", 88, 206, 1, 2 );
            }
            return;

            // menu screens
          case 2: {

            // background image
            g.drawSprite( menuBackgroundImage, 0, 0,
                ( menuBackgroundImage.getWidth() - 176 ) >> 1,
                ( menuBackgroundImage.getHeight() - 208 ) >> 1, 176, 208 );

            // menu items, the selected one blinks
            int menuHeight = lineHeight;
            int menuY = ( 208 >> 1 ) - ( ( ( menuCount - 1 ) * ( menuHeight >> 1 ) ) );
            int blink = GameData.blinkSpacing[ ( int ) idleTimer / 100 & 3 ];
            for ( int i = 0; i < menuCount; i++ ) {
              int selected = 0;
              if ( menuCursor == i ) {
                selected = blink;
              }
              font.letterSpacing = 1 + selected;
              font.drawText( g, menuLabels[ i ], 88, menuY, 1, 1 );
              menuY += menuHeight;
            }
            return;
          }

            // enter record name screen
          case 3: {

            // background image
            g.drawSprite( menuBackgroundImage, 0, 0,
                ( menuBackgroundImage.getWidth() - 176 ) >> 1,
                ( menuBackgroundImage.getHeight() - 208 ) >> 1, 176, 208 );

            int menuHeight = lineHeight;
            int menuY = ( ( 208 - menuHeight ) >> 1 );
            font.letterSpacing = 1;
            font.drawText( g, "Super!", 88, menuY, 1, 1 );
            menuY += menuHeight;
            font.drawText( g, "A new Record!", 88, menuY, 1, 1 );
            menuY += menuHeight;
            font.drawText( g, playerName, 88, menuY, 1, 1 );

            // blinking text cursor behind the name
            if ( showActions && ( idleTimer & 512 ) == 0 ) {
              int px = ( 176 + font.measure( playerName ) ) >> 1;
              int ph = font.ascent + font.descent;
              g.setColor( 0 );
              g.fillRect( px - 1, menuY - font.ascent - 1, 4, ph + 2 );
              g.setColor( 7864064 );
              g.fillRect( px, menuY - font.ascent, 2, ph );
            }
            font.drawText( g, "Delete", 1, 207, 0, 2 );
            font.drawText( g, "Finished", 175, 207, 2, 2 );
            return;
          }
        }
        return;
      }

        // state - game
      case 3:
        paintGame( g );
        return;
    }
  }

  /**
   * called on pause. saves the settings if requested and releases the font image
   */
  public final void onPause( boolean globalPause ) {
    if ( globalPause ) {
      saveRecords();
    }
    fontImage.release();
  }


  /**
   * saves the volume and the records to the settings record
   */
  private static final void saveRecords() {

    // keep the last non-zero volume
    if ( volume > 0 ) {
      savedVolume = volume;
    }
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream( bos );
    try {
      out.writeInt( savedVolume );
      int nameLength = actionRecordName.length;
      out.writeInt( nameLength );
      for ( int i = 0; i < nameLength; i++ ) {
        out.writeChar( actionRecordName[ i ] );
      }
      out.writeInt( actionRecordScore );
      nameLength = classicRecordName.length;
      out.writeInt( nameLength );
      for ( int i = 0; i < nameLength; i++ ) {
        out.writeChar( classicRecordName[ i ] );
      }
      out.writeInt( classicRecordScore );
      out.flush();
      byte[] data = bos.toByteArray();
      Device.saveRecord( "settings", data );
    } catch ( Exception ex ) {}
    System.gc();
  }


  /**
   * sine routine which interpolates linearly between the entries of the sine table (15 degree
   * steps)
   *
   * @param angle
   *          angle in degrees
   * @return sine value in fixed point between [-65536, 65536]
   */
  public static final long sinFixed( int angle ) {
    long sign = 1;
    if ( angle < 0 ) {
      sign = ( -1 );
    }
    angle *= sign;

    // interpolate between the two neighbouring table entries
    angle %= 360;
    int index = angle / 15;
    int right = index + 1;
    int offsetRight = ( right * 15 ) - angle;
    int offsetLeft = 15 - offsetRight;
    long result =
        ( ( ( sineTable[ index ] * offsetRight ) + ( sineTable[ right ] * offsetLeft ) ) / 15 );
    return ( sign * result );
  }

  /**
   * cosine routine based on the sine routine
   *
   * @param angle
   *          angle in degrees
   * @return cosine value in fixed point between [-65536, 65536]
   */
  public static final long cosFixed( int angle ) {
    return sinFixed( angle + 90 );
  }


  /**
   * switch to the menu state and load its resources
   *
   * @param id
   *          1 title screen, 2 action mode result, 3 classic mode result
   * @param score
   *          score of the finished game
   */
  private static final void showScreen( int id, int score ) {

    // reset common state to "main menu" state
    state = 2;
    subTimer = 0;
    stateTimer = 0;
    idleTimer = 0;

    // loading screens
    startScreenImage = new Surface( "startscreen.image" );
    menuBackgroundImage = new Surface( "menu.image" );
    titleSound = new SoundClip( "title.sound", 1 );
    titleSound.setLooping( true );

    menuResources = new ResourceManager();
    menuResources.addImage( startScreenImage );
    menuResources.addImage( menuBackgroundImage );
    menuResources.addSound( titleSound );
    menuResources.loadAll();

    // state starting code
    holdTimer = 0;
    switch ( id ) {

      // show title screen
      case 1:
        nextState = 1;
        subState = 1;
        menuReturnCursor = 0;
        showMainMenu();
        break;

        // check the score against the record of the game mode
      case 2:
      case 3: {
        char[] name = null;
        int value = 0;
        int recordType = 0;
        switch ( id ) {

            // action mode record
          case 2:
            menuReturnCursor = 0;
            name = actionRecordName;
            value = actionRecordScore;
            recordType = 1;
            break;

            // classic mode record
          case 3:
            menuReturnCursor = 1;
            name = classicRecordName;
            value = classicRecordScore;
            recordType = 2;
            break;
        }

        // if we have a new record, prepare to enter the name
        if ( score > value ) {
          nextState = 3;
          subState = 3;
          keyInput.reset();
          System.arraycopy( name, 0, nameBuffer, 0, name.length );
          shiftKey = false;
          capitalizeNext = false;
          nameLength = name.length;
          nameCursor = nameLength;
          playerName = String.valueOf( name );

          // save current score and type into pending status
          pendingRecordScore = score;
          pendingRecordType = recordType;
        }

        // otherwise tell that there's no new record
        else {
          nextState = 2;
          subState = 2;
          menuCount = 0;
          menuLabels[ menuCount ] = "Sorry!";
          menuActions[ menuCount++ ] = 0;
          menuLabels[ menuCount ] = "No new Record.";
          menuActions[ menuCount++ ] = 0;
          menuLabels[ menuCount ] = "Back";
          menuActions[ menuCount++ ] = 12;
          menuLast = menuFirst = menuCursor = menuCount - 1;
        }
        break;
      }
    }

    // start music
    titleSound.setVolume( volume * 10 );
    if ( volume > 0 ) {
      titleSound.play( 0 );
    }
    transitionCode = 0;
    Device.resetFrameTimer();
  }

  /**
   * show the main menu screen
   */
  private static final void showMainMenu() {
    menuCount = 0;
    menuLabels[ menuCount ] = "Action";
    menuActions[ menuCount++ ] = 1;
    menuLabels[ menuCount ] = "Classic";
    menuActions[ menuCount++ ] = 2;
    menuLabels[ menuCount ] = "Records";
    menuActions[ menuCount++ ] = 3;
    menuLabels[ menuCount ] = "Options";
    menuActions[ menuCount++ ] = 4;
    menuLabels[ menuCount ] = "Help";
    menuActions[ menuCount++ ] = 10;
    menuLabels[ menuCount ] = "Quit";
    menuActions[ menuCount++ ] = 13;
    menuLast = menuCount - 1;
    menuFirst = 0;
    menuCursor = menuReturnCursor;
  }

  /**
   * show the game records
   */
  private static final void showRecordsMenu() {
    menuCount = 0;
    if ( actionRecordScore > 0 ) {
      menuLabels[ menuCount ] = "Action:";
      menuActions[ menuCount++ ] = 0;
      menuLabels[ menuCount ] = new StringBuffer().append( String.valueOf( actionRecordName ) )
          .append( " " ).append( actionRecordScore ).toString();
      menuActions[ menuCount++ ] = 0;
    }
    if ( classicRecordScore > 0 ) {
      menuLabels[ menuCount ] = "Classic:";
      menuActions[ menuCount++ ] = 0;
      menuLabels[ menuCount ] = new StringBuffer().append( String.valueOf( classicRecordName ) )
          .append( " " ).append( classicRecordScore ).toString();
      menuActions[ menuCount++ ] = 0;
    }
    if ( menuCount == 0 ) {
      menuLabels[ menuCount ] = "No Records yet.";
      menuActions[ menuCount++ ] = 0;
    }
    menuLabels[ menuCount ] = "Back";
    menuActions[ menuCount++ ] = 12;
    menuLast = menuFirst = menuCursor = menuCount - 1;
  }


  /**
   * show the options menu
   */
  private static final void showOptionsMenu() {
    menuCount = 0;
    menuLabels[ menuCount ] = new StringBuffer( "Volume: " ).append( volume ).toString();
    menuActions[ menuCount++ ] = 6;
    menuLabels[ menuCount ] = "Delete Records";
    menuActions[ menuCount++ ] = 7;
    menuLabels[ menuCount ] = "Back";
    menuActions[ menuCount++ ] = 5;
    menuFirst = 0;
    menuLast = menuCursor = menuCount - 1;
  }

  /**
   * show the current help page
   */
  private static final void showHelpMenu() {
    String[] showLabels = helpPages[ helpPage ];
    menuCount = 0;
    for ( int i = 0; i < showLabels.length; i++ ) {
      menuLabels[ menuCount ] = showLabels[ i ];
      menuActions[ menuCount++ ] = 0;
    }
    if ( helpPage + 1 < helpPages.length ) {
      menuLabels[ menuCount ] = "More";
      menuActions[ menuCount++ ] = 11;
    } else {
      menuLabels[ menuCount ] = "Back";
      menuActions[ menuCount++ ] = 12;
    }
    menuLast = menuFirst = menuCursor = menuCount - 1;
  }


  /*
   * switch to the game state and load the resources used in the game.
   */
  private static final void startGame( int mode ) {

    // switch to game mode state
    state = 3;
    subTimer = 0;
    stateTimer = 0;

    gameMode = mode;
    level = 1;
    loadedLevel = 0;
    stage = 1;
    score = 0;
    energy = 6553600L;
    lives = 3;
    weaponType = 0;
    spreadLevel = 0;
    clusterLevel = 0;
    shieldTimer = 0;

    // map dimensions 22x26 (176x208)
    mapWidth = 22;
    mapHeight = 26;
    cells = new int[ mapWidth * mapHeight ];
    worldWidth = mapWidth * 524288L;
    worldHeight = mapHeight * 524288L;

    // view width/height
    viewWidth = mapWidth << 3;
    viewHeight = mapHeight << 3;
    viewX = ( 176 - viewWidth ) >> 1;
    viewY = ( 208 - viewHeight ) >> 1;

    // allocate and load
    spritesImage = new Surface( "sprites.image" );
    mapImage = new Surface( viewWidth, viewHeight );

    // load in-game sounds
    gameSound = new SoundClip( "game.sound", 1 );
    gameSound.setLooping( true );
    crunchSound = new SoundClip( "crunch.sound", 2 );
    crunchSound.setLooping( false );
    finishSound = new SoundClip( "finish.sound", 1 );
    finishSound.setLooping( false );
    failSound = new SoundClip( "fail.sound", 1 );
    failSound.setLooping( false );

    gameResources = new ResourceManager();
    gameResources.addImage( spritesImage );
    gameResources.addImage( mapImage );
    gameResources.addSound( gameSound );
    gameResources.addSound( crunchSound );
    gameResources.addSound( finishSound );
    gameResources.addSound( failSound );
    gameResources.loadAll();
    spriteSheet = new SpriteSheet( spritesImage, "sprites.offsets" );

    // initialize sprite lists
    sprites = new Vector();
    pendingSprites = new Vector();
    deadSprites = new Vector();

    switch ( gameMode ) {

      // action mode: show the level intro first
      case 1:
        loadLevelImage();
        return;

        // classic mode: start right away
      case 2:
        resetLevel( true );
        break;
    }
  }

  /**
   * loads the level intro image and switches to the level intro phase
   */
  private static final void loadLevelImage() {
    subTimer = 0;
    stateTimer = 0;
    nextPhase = 1;
    phase = 1;
    loadedLevel = 0;
    if ( tilesImage != null ) {
      tilesImage.release();
    }
    System.gc();
    tilesImage = new Surface( "map.image" );
    tilesImage.load();
    System.gc();
    Device.resetFrameTimer();
  }

  /**
   * resets the game map and the player and sets up the current stage
   */
  private static final void resetLevel( boolean firstStart ) {
    subTimer = 0;
    stateTimer = 0;
    nextPhase = 2;
    phase = 2;
    phaseTime = 0;
    energy = 6553600L;
    shieldTimer = 0;

    // clear the map
    int ofs = 0;
    for ( int y = mapHeight; --y >= 0; ) {
      for ( int x = mapWidth; --x >= 0; ) {
        cells[ ofs++ ] = 0;
      }
    }

    // only reload the level image if a different level is started
    if ( level != loadedLevel ) {
      loadedLevel = level;
      if ( tilesImage != null ) {
        tilesImage.release();
      }
      System.gc();
      tilesImage = new Surface( new StringBuffer( "" ).append( level ).append( ".image" ).toString() );
      tilesImage.load();
      System.gc();
    }

    // reset variable player values
    queueHead = 0;
    queueTail = 0;
    moveDistance = 2621440L;

    // the player starts near the bottom, driving up
    playerX = mapWidth >> 1;
    playerY = mapHeight - 4;
    playerDir = 3;

    // the trail end starts one cell behind the player
    tailX = playerX - dirX[ playerDir ];
    tailY = playerY - dirY[ playerDir ];
    tailDir = playerDir;

    trailLength = 1;
    trailTarget = 4;
    stepProgress = 0;
    trailGrowth = 0;
    energyItemOnMap = false;

    // copy the level background into the map image
    mapImage.drawSurface( tilesImage, 0, 0 );

    // mark the player and trail cells
    cells[ playerX + ( playerY * mapWidth ) ] = ( 1 << 4 | playerDir << 2 | playerDir );
    cells[ tailX + ( tailY * mapWidth ) ] = ( 1 << 4 | tailDir << 2 | tailDir );

    int left = playerX << 3;
    int top = playerY << 3;
    spriteSheet.drawFrame( mapImage, left, top, 1, 1, 10, false, false );

    updateWorldPositions();

    switch ( gameMode ) {

      // action mode: setup the mission of the current stage
      case 1: {
        timeLeft = 60000;
        drainRate = 0;
        distanceStep = 26214;
        growthStep = 0;
        energyRefill = 3276800L;
        levelLabel = new StringBuffer( String.valueOf( planetNames[ level - 1 ] ) ).append( " " )
            .append( stage ).append( ":" ).toString();
        killCounter = 0;

        // only a new try of a stage keeps the statistic values
        if ( firstStart ) {
          if ( stage == 1 ) {
            lives = 3;
          }
          collectedCount = 0;
          collectTarget = 0;
          defeatedCount = 0;
          defeatTarget = 0;
          asteroidTarget = 0;
          asteroidSpawned = 0;
          asteroidKilled = 0;
        }

        // mission 1: collect diamonds or nuggets
        if ( stage == 1 ) {
          int cellValue = 0;
          collectTarget = level * 5 + 5;
          if ( diamondPlanets[ level - 1 ] ) {
            cellValue = 43;
            collectText = new StringBuffer().append( collectTarget ).append( " " )
                .append( "Diamonds." ).toString();
          } else {
            cellValue = 42;
            collectText = new StringBuffer().append( collectTarget ).append( " " )
                .append( "Nuggets." ).toString();
          }
          spawnTimer = 0;
          spawnInterval = 1000;

          // place the remaining items on free cells
          int count = collectTarget - collectedCount;
          while ( --count >= 0 ) {
            while ( !findFreeCell( 2, 1 ) ) {}
            cells[ randomX + ( mapWidth * randomY ) ] = 1 << 9;
            spriteSheet.drawFrame( mapImage, randomX << 3, randomY << 3, 0, 0, cellValue, false,
                false );
          }
        }

        // mission 2: defeat the attacker waves and collect crystals
        if ( stage == 2 ) {
          defeatTarget = ( level - 1 ) / 3 + 5;
          defeatText = new StringBuffer( "collect " ).append( defeatTarget )
              .append( " Crystals." ).toString();
          waveDone = false;
          waveSpawned = 0;
          waveKilled = 0;
          waveTimer = 0;
          waveInterval = 1000;
          waveCount = 0;
        }

        // mission 3: destroy the asteroids
        if ( stage == 3 ) {
          trailTarget = 10;
          asteroidTarget = Math.max( 7, ( level - asteroidKilled / 7 ) * 7 );
          asteroidSpawned = 0;
          asteroidKilled = 0;
          asteroidTimer = 0;
          asteroidInterval = 0;
        }
        break;
      }

      // classic mode: energy drains constantly
      case 2:
        drainRate = 218453;
        distanceStep = 64 << 10;
        growthStep = 5;
        energyRefill = 3276800L;
        break;
    }

    pauseChoice = 0;
    endReason = 0;
    if ( volume > 0 ) {
      int vol = volume * 10;
      gameSound.setVolume( vol );
      crunchSound.setVolume( vol );
      finishSound.setVolume( vol );
      failSound.setVolume( vol );
      if ( gameMode == 1 ) {
        gameSound.play( 0 );
      }
      if ( gameMode == 2 ) {
        crunchSound.prepare();
      }
    }
    Device.resetFrameTimer();
  }

  /**
   * update routine for the game.
   *
   * @param dt
   *          frame time in milliseconds
   */
  private static final void updateGame( long dt ) {

    // switch to the state as requested last frame
    phase = nextPhase;
    phaseTime += dt;

    // frame time in seconds as fixed point value
    long moveDt = ( dt << 16 ) / 1000;

    boolean actionMode = gameMode == 1;
    boolean classicMode = gameMode == 2;
    boolean keyInputEnabled = false;
    switch ( phase ) {

      // level intro
      case 1:

        // fade in first, don't read keys meanwhile
        if ( stateTimer < 600 ) {
          stateTimer += dt;
          break;
        }

        // fade out and then start the stage
        if ( subTimer > 0 ) {
          if ( subTimer >= 600 ) {
            resetLevel( true );
            return;
          }
          subTimer += dt;
          break;
        }

        // select key switches to the next state
        if ( Device.keyPressed( Canvas.FIRE ) ) {
          subTimer = 1;
        }
        break;

      // "Ready!" screen
      case 2:
        if ( stateTimer < 600 ) {
          stateTimer += dt;
          break;
        }
        if ( Device.keyPressed( Canvas.FIRE ) ) {
          nextPhase = 3;
        }
        break;

      // playing, pause on soft keys or interruption
      case 3:
        if ( !Device.softKeyPressed( 0 ) && !Device.softKeyPressed( 1 ) && !Device.interrupted ) {
          keyInputEnabled = true;
          break;
        }
        nextPhase = 4;
        phaseTime = 0;
        break;

      // pause menu
      case 4: {
        boolean selectionChanged = false;
        boolean keySelect = false;
        if ( Device.keyPressed( Canvas.UP ) || Device.keyPressed( Canvas.DOWN ) ) {
          selectionChanged = true;
        }
        if ( Device.keyPressed( Canvas.FIRE ) ) {
          keySelect = true;
        }

        // toggle between the two options
        if ( selectionChanged ) {
          pauseChoice = 1 - pauseChoice;
        }

        // perform the chosen option
        if ( keySelect ) {
          phaseTime = 0;
          switch ( pauseChoice ) {

            // continue game
            case 0:
              nextPhase = 3;
              break;

              // cancel the game
            case 1:
              nextPhase = 5;
              phaseTime = -1500;
              endReason = 3;
              break;
          }
        }
        Device.clearKeys();
        return;
      }

      // show the end message and fade out
      case 5:
        if ( phaseTime >= 0 ) {
          if ( subTimer >= 600 ) {
            nextPhase = 6;
            return;
          }
          subTimer += dt;
        }
        break;

      // continue with the next try, stage, level or the menu
      case 6:
        gameSound.stop();
        sprites.removeAllElements();
        pendingSprites.removeAllElements();
        deadSprites.removeAllElements();
        System.gc();
        if ( actionMode && endReason == 1 && lives > 0 ) {
          resetLevel( false );
          return;
        }
        if ( actionMode && endReason == 2 ) {
          stage++;
          if ( stage <= 3 ) {
            resetLevel( true );
            return;
          }
          stage = 1;
          level++;
          if ( level <= 5 ) {
            loadLevelImage();
            return;
          }
        }

        // release the game resources
        cells = null;
        tilesImage.release();
        gameResources.releaseAll();
        gameResources = null;
        System.gc();

        // back to the menu with the result
        switch ( gameMode ) {
          case 1:
            showScreen( 2, score );
            return;
          case 2:
            showScreen( 3, score );
            break;
        }
        return;
    }

    if ( keyInputEnabled ) {

      // if move key pressed, add a queue item
      if ( ( ( queueTail + 1 ) % moveQueue.length ) != queueHead ) {
        int keyDir = -1;
        if ( Device.keyPressed( Canvas.LEFT ) ) {
          keyDir = 2;
        }
        if ( Device.keyPressed( Canvas.RIGHT ) ) {
          keyDir = 0;
        }
        if ( Device.keyPressed( Canvas.UP ) ) {
          keyDir = 3;
        }
        if ( Device.keyPressed( Canvas.DOWN ) ) {
          keyDir = 1;
        }
        if ( keyDir >= 0 ) {
          queueTail = ( queueTail + 1 ) % moveQueue.length;
          moveQueue[ queueTail ] = keyDir;
        }
      }

      // distance driven in this frame
      long moveValue = ( moveDt * moveDistance ) >> 16;

      // advance cell by cell
      while ( ( stepProgress + moveValue ) >= 524288L ) {

        // if the trail has its full length, the trail end moves on too
        if ( trailLength == trailTarget ) {
          cells[ tailX + ( tailY * mapWidth ) ] = 0;
          tailX += dirX[ tailDir ];
          tailY += dirY[ tailDir ];

          // check for wrap around in any direction
          if ( tailX < 0 ) {
            tailX += mapWidth;
          }
          if ( tailX >= mapWidth ) {
            tailX -= mapWidth;
          }
          if ( tailY < 0 ) {
            tailY += mapHeight;
          }
          if ( tailY >= mapHeight ) {
            tailY -= mapHeight;
          }

          // adopt the direction stored in the new trail end cell
          int index = tailX + ( tailY * mapWidth );
          tailDir = ( cells[ index ] & 3 );
          trailLength--;

          // restore the background at the new trail end
          int left = tailX << 3;
          int top = tailY << 3;
          mapImage.drawSprite( tilesImage, left, top, left, top, 8, 8 );
        }

        // move the player to the next cell
        playerX += dirX[ playerDir ];
        playerY += dirY[ playerDir ];
        if ( playerX < 0 ) {
          playerX += mapWidth;
        }
        if ( playerX >= mapWidth ) {
          playerX -= mapWidth;
        }
        if ( playerY < 0 ) {
          playerY += mapHeight;
        }
        if ( playerY >= mapHeight ) {
          playerY -= mapHeight;
        }
        int oldDriveDir = playerDir;

        // take the next queued direction (driving backwards is not allowed)
        if ( queueHead != queueTail ) {
          queueHead = ( queueHead + 1 ) % moveQueue.length;
          int newDir = moveQueue[ queueHead ];
          if ( newDir == 0 && playerDir == 2 ) {
            newDir = -1;
          }
          if ( newDir == 2 && playerDir == 0 ) {
            newDir = -1;
          }
          if ( newDir == 1 && playerDir == 3 ) {
            newDir = -1;
          }
          if ( newDir == 3 && playerDir == 1 ) {
            newDir = -1;
          }
          if ( newDir >= 0 ) {
            playerDir = newDir;
          }
        }

        // check what's on the new cell
        int index = playerX + ( playerY * mapWidth );
        int cell = cells[ index ];
        if ( cell != 0 ) {
          if ( ( cell & 1 << 9 ) != 0 ) {
            score += 10;
            trailGrowth += 2;
            collectedCount++;
            int left = playerX << 3;
            int top = playerY << 3;
            mapImage.drawSprite( tilesImage, left, top, left, top, 8, 8 );
          } else if ( ( cell & 0x90 ) != 0 ) {
            energy = 0;
          }
        }

        // mark the cell as trail and draw the trail tile
        int turn = oldDriveDir << 2 | playerDir;
        cells[ index ] = 1 << 4 | turn;
        spriteSheet.drawFrame( mapImage, playerX << 3, playerY << 3, 0, 0, turnSprite[ turn ],
            turnMirrorX[ turn ], turnMirrorY[ turn ] );

        moveValue -= ( 524288L - stepProgress );
        stepProgress = 0;

        // grow the trail
        trailLength++;
        if ( trailGrowth > 0 ) {
          trailTarget += trailGrowth;
          trailGrowth = 0;
        }

      } // while (fields to move)

      stepProgress += moveValue;
      updateWorldPositions();

      // drain energy unless the shield is active
      if ( shieldTimer == 0 && drainRate > 0 ) {
        energy = Math.max( 0, energy - ( ( moveDt * drainRate ) >> 16 ) );
      }

      // when passing the middle of a cell, check the cell ahead for a collision
      if ( ( stepProgress - moveValue ) < 262144L && stepProgress >= 262144L ) {
        int px = playerX + dirX[ playerDir ];
        int py = playerY + dirY[ playerDir ];
        if ( px >= 0 && px < mapWidth && py >= 0 && py < mapHeight ) {
          if ( ( cells[ px + ( py * mapWidth ) ] & 0x90 ) != 0 ) {
            energy = 0;
          }
        }
      }

      // action specific updates
      if ( actionMode ) {
        if ( Device.keyPressed( Canvas.FIRE ) ) {
          fireShot();
        }

        // decrease the time left to complete the level
        timeLeft -= dt;
        if ( timeLeft <= 0 ) {
          energy = 0;
          timeLeft = 0;
        }

        // shield power-up
        shieldTimer -= dt;
        if ( shieldTimer <= 0 ) {
          shieldTimer = 0;
        }
      }

      // player destroyed
      if ( energy == 0 ) {
        nextPhase = 5;
        phaseTime = -2500;
        if ( actionMode ) {
          lives -= 1;

          // lose one weapon upgrade
          switch ( weaponType ) {
            case 1:
              if ( spreadLevel > 0 ) {
                spreadLevel = 0;
              } else {
                weaponType = 0;
              }
              break;
            case 2:
              if ( clusterLevel > 0 ) {
                clusterLevel = 0;
              } else {
                weaponType = 0;
              }
              break;
          }
          livesText = new StringBuffer().append( lives ).append( " Lives Left" ).toString();
        }
        if ( volume > 0 ) {
          failSound.play( 0 );
        }
        endReason = 1;

        // add our explosion.
        Sprite explosion = new Sprite( 7 );
        explosion.setup( 1, playerWorldX, playerWorldY, 0, 0 );
        sprites.addElement( explosion );
        keyInputEnabled = false;
      }
    }

    // update all active sprites
    for ( int i = sprites.size(); --i >= 0; ) {
      ( ( Sprite ) sprites.elementAt( i ) ).update( dt, moveDt );
    }

    // remove the dead sprites
    for ( int i = deadSprites.size(); --i >= 0; ) {
      sprites.removeElement( deadSprites.elementAt( i ) );
    }
    deadSprites.removeAllElements();

    // add the new sprites
    for ( int i = pendingSprites.size(); --i >= 0; ) {
      sprites.insertElementAt( pendingSprites.elementAt( i ), 0 );
    }
    pendingSprites.removeAllElements();

    // collision tests against the player cell
    long playerLeft = playerWorldX - 262144L;
    long playerRight = playerWorldX + 262144L;
    long playerTop = playerWorldY - 262144L;
    long playerBottom = playerWorldY + 262144L;
    boolean candidate;
    for ( int i = sprites.size(); --i >= 0; ) {
      Sprite s = ( ( Sprite ) sprites.elementAt( i ) );
      candidate = ( keyInputEnabled && s.intersects( playerLeft, playerRight, playerTop, playerBottom ) );
      switch ( s.type ) {

          // enemy
        case 4:

          // enemy is not active yet
          if ( s.delay < 0 ) {
            break;
          }

          // check the player shots against the enemy
          if ( s.shootable ) {
            for ( int j = sprites.size(); --j >= 0; ) {
              Sprite other = ( Sprite ) sprites.elementAt( j );
              if ( other.type != 1 ) {
                continue;
              }
              if ( other.spent ) {
                continue;
              }
              if ( other.overlaps( s ) ) {
                s.health = Math.max( 0, s.health - other.power );
                other.spent = true;
                deadSprites.addElement( other );
              }
            }
          }

          // damage the player on contact
          long damage = s.contactDamage;
          if ( damage > 0 ) {
            if ( candidate ) {
              if ( shieldTimer == 0 ) {
                energy = Math.max( 0, energy - damage );
              }
              s.destroyed = true;
            }
          }
          break;

          // collectible item
        case 2:
          if ( candidate ) {
            switch ( s.itemKind ) {

                // energy item
              case 1: {
                int index = s.cellX + ( mapWidth * s.cellY );
                if ( cells[ index ] == 1 << 5 ) {
                  cells[ index ] = 0;
                }
                moveDistance += distanceStep;
                trailGrowth += growthStep;
                if ( classicMode ) {
                  score += (int) ( ( energy - 1 ) / 65536 + 1 ) * 10;
                  if ( volume > 0 ) {
                    crunchSound.play( 0 );
                  }
                } else {
                  score += 250;
                }
                energy = Math.min( 6553600L, energy + energyRefill );
                energyItemOnMap = false;
                break;
              }

                // spread shot upgrade
              case 2:
                score += 250;
                if ( weaponType != 1 ) {
                  weaponType = 1;
                } else {
                  spreadLevel = 1;
                }
                break;

                // cluster shot upgrade
              case 3:
                score += 250;
                if ( weaponType != 2 ) {
                  weaponType = 2;
                } else {
                  clusterLevel = 1;
                }
                break;

                // shield
              case 4:
                score += 250;
                shieldTimer = 7000;
                break;

                // bomb: destroy all active enemies
              case 5: {
                int sc = sprites.size();
                for ( int j = 0; j < sc; j++ ) {
                  Sprite enemy = ( Sprite ) sprites.elementAt( j );
                  if ( enemy.type != 4 ) {
                    continue;
                  }
                  if ( enemy.delay < 0 ) {
                    continue;
                  }
                  enemy.destroyed = true;
                }
                break;
              }

                // crystal
              case 6:
                score += 500;
                trailGrowth += 8;
                defeatedCount += 1;
                break;
            }

            // remove the item from our list.
            deadSprites.addElement( s );
          }
          break;
      } // switch ( sprite type )
    }

    if ( keyInputEnabled ) {

      // place an energy item if there's none on the map and energy is not full
      if ( energy < 6553600L && !energyItemOnMap ) {
        if ( findFreeCell( 2, 1 ) ) {
          int index = randomX + ( mapWidth * randomY );
          cells[ index ] = 1 << 6;
          long x = randomX * 524288L + 262144L;
          long y = randomY * 524288L + 262144L;
          Sprite item = Sprite.create( 5, false );
          item.setup( 1, x, y, 0, 0 );
          item.cellX = randomX;
          item.cellY = randomY;
          energyItemOnMap = true;
        }
      }

      // action mode: spawn the enemies of the current mission
      if ( actionMode ) {

        // mission 1: chasers in intervals
        if ( collectTarget > 0 ) {
          spawnTimer += dt;
          if ( spawnTimer >= spawnInterval ) {
            long speed = 3145728L;
            for ( int i = level + 2; --i >= 0; ) {
              pickRandomSpawnPoint();
              spawnMarker();
              Sprite chaser = Sprite.create( 4, false );
              chaser.setup( 0, spawnX, spawnY, 0, 0 );
              chaser.setSize( 2097152L, 2097152L );
              chaser.setHitSize( 1310720L, 1310720L );
              chaser.setEnemy( 2, true, 1, 2621440L );
              chaser.delay = -1500 - ( i * 500 );
              chaser.speed = speed;
              chaser.heading = spawnAngle;
            }

            // next spawning process in 6 seconds
            spawnInterval += 6000;
          }
        }

        // mission 2: attacker waves depending on the level
        if ( defeatTarget > 0 ) {
          if ( waveDone ) {

            // start over once all attackers of the waves are defeated
            if ( waveKilled >= waveSpawned ) {
              waveDone = false;
              waveSpawned = 0;
              waveKilled = 0;
              waveTimer = 0;
              waveInterval = 1000;
              waveCount = 0;
            }
          } else {
            waveTimer += dt;
            if ( waveTimer >= waveInterval ) {
              switch ( level ) {

                  // level 1: three attackers per wave
                case 1: {
                  pickRandomSpawnPoint();
                  spawnMarker();
                  Point wave1 = new Point();
                  for ( int i = 0; i < 3; i++ ) {
                    Sprite circler = Sprite.create( 4, false );
                    circler.setup( 1, spawnX, spawnY, 0, 0 );
                    circler.setSize( 2097152L, 2097152L );
                    circler.setHitSize( 1310720L, 1310720L );
                    circler.setEnemy( 3, true, 1, 2621440L );
                    circler.delay = -1500 - ( i * 750 );
                    circler.originX = spawnX;
                    circler.originY = spawnY;
                    circler.speed = 1572864L;
                    circler.heading = spawnAngle;
                    circler.group = wave1;
                    wave1.x += 1;
                    waveSpawned++;
                  }
                  waveCount += 1;
                  if ( waveCount == 3 ) {
                    waveDone = true;
                    break;
                  }
                  waveInterval += 3000;
                  break;
                }

                  // level 2: three attackers per wave
                case 2: {
                  pickRandomSpawnPoint();
                  spawnMarker();
                  Point wave2 = new Point();
                  for ( int i = 0; i < 3; i++ ) {
                    Sprite circler = Sprite.create( 4, false );
                    circler.setup( 1, spawnX, spawnY, 0, 0 );
                    circler.setSize( 2097152L, 2097152L );
                    circler.setHitSize( 1310720L, 1310720L );
                    circler.setEnemy( 4, true, 1, 2621440L );
                    circler.delay = -1500 - ( i * 500 );
                    circler.originX = spawnX;
                    circler.originY = spawnY;
                    circler.speed = 1572864L;
                    circler.heading = spawnAngle;
                    circler.group = wave2;
                    wave2.x += 1;
                    waveSpawned++;
                  }
                  waveCount += 1;
                  if ( waveCount == 3 ) {
                    waveDone = true;
                    break;
                  }
                  waveInterval += 2000;
                  break;
                }

                  // level 3: five attackers per wave, drifting to one side
                case 3: {
                  pickRandomSpawnPoint();
                  spawnMarker();
                  Point wave3 = new Point();
                  for ( int i = 5; --i >= 0; ) {
                    Sprite circler = Sprite.create( 4, false );
                    circler.setup( 1, spawnX, spawnY, 0, 0 );
                    circler.setSize( 2097152L, 2097152L );
                    circler.setHitSize( 1310720L, 1310720L );
                    circler.setEnemy( 5, true, 1, 2621440L );
                    circler.delay = -1500 - ( i * 250 );
                    circler.originX = spawnX;
                    circler.originY = spawnY;
                    circler.speed = 2621440L;
                    circler.heading = spawnAngle;
                    circler.group = wave3;
                    if ( i == 0 ) {
                      circler.leader = true;
                    }

                    // drift towards the larger half of the map
                    long side = 65536;
                    if ( spawnAngle == 0 * 65536 ) {
                      if ( spawnY > ( worldHeight >> 1 ) ) {
                        side = -65536;
                      }
                    }
                    if ( spawnAngle == ( 90 * 65536 ) ) {
                      if ( spawnX < ( worldWidth >> 1 ) ) {
                        side = -65536;
                      }
                    }
                    if ( spawnAngle == ( 180 * 65536 ) ) {
                      if ( spawnY < ( worldHeight >> 1 ) ) {
                        side = -65536;
                      }
                    }
                    if ( spawnAngle == ( 270 * 65536 ) ) {
                      if ( spawnX > ( worldWidth >> 1 ) ) {
                        side = -65536;
                      }
                    }
                    circler.drift = side;
                    wave3.x += 1;
                    waveSpawned++;
                  }
                  waveCount += 1;
                  if ( waveCount == 2 ) {
                    waveDone = true;
                    break;
                  }
                  waveInterval += 1500;
                  break;
                }

                  // level 4: three attackers from the left or right side, one with a turbo
                case 4: {
                  int side = Device.random() & 2;
                  pickSpawnPoint( side );
                  spawnMarker();
                  long speed = 3145728L;
                  Point wave4 = new Point();
                  for ( int i = 0; i < 3; i++ ) {
                    Sprite circler = Sprite.create( 4, false );
                    circler.setup( 1, spawnX, spawnY, 0, 0 );
                    circler.setSize( 2097152L, 2097152L );
                    circler.setHitSize( 1310720L, 1310720L );
                    circler.setEnemy( 6, true, 1, 2621440L );
                    circler.delay = -1500 - ( i * 500 );
                    circler.originX = spawnX;
                    circler.originY = spawnY;
                    circler.speed = speed;
                    circler.heading = spawnAngle;
                    circler.group = wave4;
                    if ( i == 1 ) {
                      circler.leader = true;
                      circler.turboDelay = Device.random() & 0x1ff;
                    }
                    wave4.x += 1;
                    waveSpawned++;
                  }
                  waveCount += 1;
                  if ( waveCount == 3 ) {
                    waveDone = true;
                    break;
                  }
                  waveInterval += 1000;
                  break;
                }

                  // level 5: five attackers circling around a free cell
                case 5: {
                  findFreeCell( 4, 1 );
                  spawnX = randomX * 524288L + 262144L;
                  spawnY = randomY * 524288L + 262144L;
                  Point wave5 = new Point();
                  for ( int i = 5; --i >= 0; ) {
                    Sprite circler = Sprite.create( 4, false );
                    circler.setup( 1, spawnX, spawnY, 0, 0 );
                    circler.setEnemy( 7, true, 1, 2621440L );
                    circler.setHitSize( 1310720L, 1310720L );
                    circler.delay = -1000;
                    circler.originX = spawnX;
                    circler.originY = spawnY;
                    circler.group = wave5;
                    if ( i == 0 ) {
                      circler.master = true;
                    }
                    circler.orbitAngle = (long) ( i * 72 ) << 16;
                    wave5.x += 1;
                    waveSpawned++;
                  }
                  waveCount += 1;
                  if ( waveCount == 3 ) {
                    waveDone = true;
                    break;
                  }
                  waveInterval += 750;
                  break;
                }
              }
            }
          }
        }

        // mission 3: asteroids in intervals
        if ( asteroidTarget > 0 && asteroidSpawned < asteroidTarget ) {
          asteroidTimer += dt;
          if ( asteroidTimer >= asteroidInterval ) {
            pickRandomSpawnPoint();
            long speed = 1310720L;
            spawnAngle += (long) ( ( Device.random() & 0x7fffffff ) % 60 - 30 ) << 16;
            Sprite rock = Sprite.create( 4, false );
            rock.setup( 0, spawnX, spawnY, speed, (int) ( spawnAngle / 65536L ) );
            rock.setSize( 2097152L, 2097152L );
            rock.setHitSize( 3 * 524288L, 3 * 524288L );
            rock.setEnemy( 11, true, 3, 4915200L );
            rock.speed = speed;
            rock.heading = spawnAngle;
            rock.splits = 2;
            asteroidSpawned += 7; // asteroid group counts as seven
            asteroidInterval += 3000;
          }
        }

        // check the mission targets
        if ( collectTarget > 0 && collectedCount >= collectTarget ) {
          completeLevel();
        }
        if ( defeatTarget > 0 && defeatedCount >= defeatTarget ) {
          completeLevel();
        }
        if ( asteroidTarget > 0 && asteroidKilled >= asteroidTarget ) {
          completeLevel();
        }
      }
    }

    if ( ( soundTimer += dt ) >= 1000 ) {
      soundTimer = 0;
      gameResources.resumeSounds();
    }
    Device.clearKeys();
  }

  /**
   * spawn the marker sprite at the entry point of the next attackers
   */
  private static final void spawnMarker() {
    Sprite marker = Sprite.create( 3, false );
    marker.setup( 1, targetX, targetY, 0, 0 );
    marker.direction = spawnSide;
  }

  /**
   * update the world positions of the player and the trail end
   */
  private static final void updateWorldPositions() {
    playerWorldX = playerX * 524288L + 262144L + dirX[ playerDir ] * stepProgress;
    playerWorldY = playerY * 524288L + 262144L + dirY[ playerDir ] * stepProgress;
    tailWorldX = tailX * 524288L + 262144L;
    tailWorldY = tailY * 524288L + 262144L;
    if ( trailLength == trailTarget ) {
      tailWorldX += dirX[ tailDir ] * stepProgress;
      tailWorldY += dirY[ tailDir ] * stepProgress;
    }
  }

  /**
   * add player shot sprites depending on the weapon
   */
  private static final void fireShot() {
    int angle = playerDir * 90;
    switch ( weaponType ) {

      // single shot
      case 0: {
        Sprite newShot = Sprite.create( 1, false );
        newShot.setup( 1, playerWorldX, playerWorldY, moveDistance << 2, angle );
        newShot.setSize( 524288L, 524288L );
        newShot.setHitSize( 262144L, 262144L );
        newShot.setShot( 1, 1 );
        return;
      }

      // spread shot
      case 1: {
        int shotCount = 0;
        int distance = 0;
        if ( spreadLevel == 0 ) {
          shotCount = 2;
          angle -= 10;
          distance = 20;
        }
        if ( spreadLevel == 1 ) {
          shotCount = 3;
          angle -= 15;
          distance = 15;
        }
        for ( int i = shotCount; --i >= 0; ) {
          Sprite newShot = Sprite.create( 1, false );
          newShot.setup( 1, playerWorldX, playerWorldY, moveDistance << 2, angle );
          newShot.setSize( 524288L, 524288L );
          newShot.setHitSize( 262144L, 262144L );
          newShot.setShot( 1, 1 );
          newShot.upgrade = spreadLevel;
          angle += distance;
        }
        return;
      }

      // cluster shot: parallel shots with offsets rotated to the driving direction
      case 2: {
        int first = 0;
        int maxShot = 0;
        if ( clusterLevel == 0 ) {
          first = 0;
          maxShot = 2;
        }
        if ( clusterLevel == 1 ) {
          first = 2;
          maxShot = 5;
        }
        for ( int i = first; i < maxShot; i++ ) {
          long x = clusterAlong[ i ] * dirX[ playerDir ] - clusterAcross[ i ] * dirY[ playerDir ];
          long y = clusterAlong[ i ] * dirY[ playerDir ] + clusterAcross[ i ] * dirX[ playerDir ];
          Sprite newShot = Sprite.create( 1, false );
          newShot.setup( 1, playerWorldX + x, playerWorldY + y, moveDistance << 2, angle );
          newShot.setSize( 524288L, 524288L );
          newShot.setHitSize( 524288L, 524288L );
          newShot.setShot( 2, 2 );
        }
        break;
      }
    }
  }

  /**
   * pick a random cell at least "border" cells away from the edges and check whether it and its
   * eight neighbours are empty
   *
   * @return true if the picked cell (stored in randomX, randomY) is free
   */
  private static final boolean findFreeCell( int border, int radius ) {
    randomX = ( ( Device.random() & 0x7fffffff ) % ( mapWidth - ( border << 1 ) ) ) + border;
    randomY = ( ( Device.random() & 0x7fffffff ) % ( mapHeight - ( border << 1 ) ) ) + border;

    boolean free = true;
    for ( int yr = randomY - 1, ey = randomY + 1; yr <= ey; yr++ ) {
      if ( yr < 0 || yr >= mapHeight ) {
        continue;
      }
      int icy = yr * mapWidth;
      for ( int xr = randomX - 1, ex = randomX + 1; xr <= ex; xr++ ) {
        if ( xr < 0 || xr >= mapWidth ) {
          continue;
        }
        if ( cells[ icy + xr ] != 0 ) {
          free = false;
          break;
        }
      }
    }
    return free;
  }

  /**
   * pick a spawn position on a random side of the map
   */
  private static final void pickRandomSpawnPoint() {
    pickSpawnPoint( -1 );
  }

  /**
   * pick a spawn position outside the given side of the map and the entry point inside the map
   *
   * @param side
   *          side of the map, -1 for a random side
   */
  private static final void pickSpawnPoint( int side ) {
    long distance = 2 * 524288L;

    // if not set (-1), pick a random side
    if ( side >= 0 ) {
      spawnSide = side;
    } else {
      spawnSide = ( Device.random() ) & 3;
    }

    spawnAngle = ( ( spawnSide * 90L ) << 16 );
    switch ( spawnSide ) {
      case 0:
        spawnX = -distance;
        spawnY = ( 2 + ( Device.random() & 0x7fffffff ) % ( mapHeight - 4 ) ) * 524288L;
        targetX = distance;
        targetY = spawnY;
        return;
      case 1:
        spawnX = ( 2 + ( Device.random() & 0x7fffffff ) % ( mapWidth - 4 ) ) * 524288L;
        spawnY = -distance;
        targetX = spawnX;
        targetY = distance;
        return;
      case 2:
        spawnX = worldWidth + distance;
        spawnY = ( 2 + ( Device.random() & 0x7fffffff ) % ( mapHeight - 4 ) ) * 524288L;
        targetX = worldWidth - distance;
        targetY = spawnY;
        return;
      case 3:
        spawnX = ( 2 + ( Device.random() & 0x7fffffff ) % ( mapWidth - 4 ) ) * 524288L;
        spawnY = worldHeight + distance;
        targetX = spawnX;
        targetY = worldHeight - distance;
        break;
    }
  }

  /**
   * turn the energy item marker of the given cell into a collectible item sprite
   *
   * @param x
   *          x location of target cell
   * @param y
   *          y location of target cell
   */
  public static final void revealEnergyItem( int x, int y ) {
    int index = x + ( mapWidth * y );
    if ( cells[ index ] != 1 << 6 ) {
      energyItemOnMap = false;
      return;
    }
    cells[ index ] = 1 << 5;

    long ax = x * 524288L + 262144L;
    long ay = y * 524288L + 262144L;

    Sprite item = Sprite.create( 2, false );
    item.setup( 0, ax, ay, 0, 0 );
    item.setHitSize( 524288L, 1048576L );
    item.setItem( 1, 0L );
    item.originX = ax;
    item.originY = ay;
    item.cellX = x;
    item.cellY = y;
  }

  /**
   * activate a given cell and draw its changed tile
   *
   * @param x
   *          x-position to act in
   * @param y
   *          y-position to act in
   */
  public static final void activateCell( int x, int y ) {
    int index = x + ( mapWidth * y );
    if ( cells[ index ] != ( 1 << 8 ) ) {
      return;
    }
    cells[ index ] = 1 << 7;
    spriteSheet.drawFrame( mapImage, x << 3, y << 3, 0, 0, 41, false, false );
  }

  /**
   * add the score for a destroyed enemy. every fifth kill spawns a new attacker
   *
   * @param type
   *          type of the killed enemy
   */
  public static final void addKillScore( int type ) {
    switch ( type ) {
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        score += 100;
        break;

      // asteroid
      case 11:
        score += 100;
        trailGrowth += 1;
        asteroidKilled += 1;
        break;

      default:
        return;
    }

    if ( ( ++killCounter % 5 ) == 0 ) {
      pickSpawnPoint( -1 );
      Sprite chaser = Sprite.create( 4, false );
      chaser.setup( 0, spawnX, spawnY, 1048576L, (int) ( spawnAngle / 65536L ) );
      chaser.setSize( 2097152L, 2097152L );
      chaser.setHitSize( 1572864L, 1048576L );
      chaser.setEnemy( 1, true, 1, 1638400L );
    }
  }

  /**
   * drop a crystal item at the given position (mission 2 only)
   *
   * @param ax
   *          x location in fixed point world coordinates
   * @param ay
   *          y location in fixed point world coordinates
   */
  public static final void dropCrystal( long ax, long ay ) {
    if ( defeatTarget > 0 ) {
      Sprite item = Sprite.create( 2, false );
      item.setup( 0, ax, ay, 0, 0 );
      item.setSize( 524288L, 524288L );
      item.setHitSize( 524288L, 524288L );
      item.setItem( 6, 10000L );
      item.originX = ax;
      item.originY = ay;
    }
  }


  /**
   * count a killed wave attacker
   */
  public static final void countWaveKill( int targetType ) {
    switch ( targetType ) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        waveKilled += 1;
        break;
    }
  }

  /**
   * complete the level: freeze all sprites and add the time bonus
   */
  private static final void completeLevel() {
    if ( volume > 0 ) {
      finishSound.play( 0 );
    }
    Sprite sprite;
    for ( int i = 0, ps = sprites.size(); i < ps; i++ ) {
      sprite = ( ( Sprite ) sprites.elementAt( i ) );
      sprite.freeze();
    }
    int bonus = (int) ( ( timeLeft - 1 ) / 1000 ) + 1;
    phaseTime = -3500;
    nextPhase = 5;
    score += bonus * 50;
    shieldTimer = 0;
    endReason = 2;
    bonusText = new StringBuffer( "Bonus: " ).append( bonus ).append( "x" ).append( 50 ).toString();
  }

  /**
   * render the current game image to the screen
   *
   * @param g
   *          current graphics object to render in
   */
  private static final void paintGame( Surface g ) {

    // level intro: destination planet with a pulsing frame around it
    if ( phase == 1 ) {
      int ox = ( 176 - tilesImage.getWidth() ) >> 1;
      int oy = ( 208 - tilesImage.getHeight() ) >> 1;
      int planetId = level - 1;
      g.drawSprite( tilesImage, 0, 0, -ox, -oy, 176, 208 );
      font.drawText( g, "Next Destination:", 88, 2, 1, 0 );
      font.drawText( g, planetNames[ planetId ], 88, 206, 1, 2 );

      // pulse distance, one cycle per second
      int sdist = (int) ( ( Math.abs( sinFixed( (int) ( phaseTime * 360L / 1000L ) ) * 262144L )
          >> 16 ) + 32768L >> 16 );
      ox = planetX[ planetId ] + ox;
      oy = planetY[ planetId ] + oy;
      int dist = ( ( planetRadius[ planetId ] << 2 ) / 3 ) + sdist;

      // four corners around the planet
      spriteSheet.drawFrame( g, ox - dist, oy - dist, 1, 1, 0, false, false );
      spriteSheet.drawFrame( g, ox + dist, oy - dist, 1, 1, 0, true, false );
      spriteSheet.drawFrame( g, ox - dist, oy + dist, 1, 1, 0, false, true );
      spriteSheet.drawFrame( g, ox + dist, oy + dist, 1, 1, 0, true, true );
      return;
    }

    // erase the areas outside the map
    g.setColor( 0 );
    g.fillRect( 0, 0, 176, viewY );
    g.fillRect( 0, viewY + viewHeight, 176, 208 - viewY - viewHeight );
    g.fillRect( 0, viewY, viewX, viewHeight );
    g.fillRect( viewX + viewWidth, viewY, 176 - viewX - viewWidth, viewHeight );

    // draw the map
    g.intersectClip( viewX, viewY, viewWidth, viewHeight );
    g.drawSurface( mapImage, viewX, viewY );

    // trail end
    drawSprite( g, tailWorldX, tailWorldY, viewX - 4, viewY - 4, 12, false, false );

    // sprites below the player
    paintSprites( g, 0, viewX, viewY );
    boolean mx = dirMirrorX[ playerDir ];
    boolean my = dirMirrorY[ playerDir ];

    // render the player at its location
    if ( endReason != 1 ) {
      int ox = ( mx ? 3 : -4 );
      int oy = ( my ? 3 : -4 );
      int sprite = dirSprite[ playerDir ];
      drawSprite( g, playerWorldX, playerWorldY, viewX + ox, viewY + oy, sprite, mx, my );

      // shield overlay
      if ( shieldTimer > 0 ) {
        sprite = dirOverlay[ playerDir ] + ( ( int ) shieldTimer / 70 + 3 ) % 10;
        drawSprite( g, playerWorldX, playerWorldY, viewX + ox, viewY + oy, sprite, mx, my );
      }
    } else {
      drawSprite( g, playerWorldX, playerWorldY, viewX - 4, viewY - 4, 12, false, false );
    }

    // sprites above the player
    paintSprites( g, 1, viewX, viewY );

    // score, time, energy bar and crystals
    if ( phase != 4 ) {
      int top = viewY;
      int left = viewX + 35;
      int max = score;
      for ( int i = 0; i < 6; i++ ) {
        int digit = max % 10;
        spriteSheet.drawFrame( g, left, top, 0, 0, digit + 88, false, false );
        max = max / 10;
        left -= 7;
      }

      // remaining time (action mode only)
      if ( gameMode == 1 ) {
        left = viewX + ( ( viewWidth + 28 ) >> 1 );
        max = timeLeft > 0 ? (int) ( ( timeLeft - 1 ) / 1000 ) + 1 : 0;
        for ( int i = 0; i < 3; i++ ) {
          int digit = max % 10;
          spriteSheet.drawFrame( g, left, top, 2, 0, digit + 88, false, false );
          max = max / 10;
          left -= 7;
        }
        left -= 1;
        spriteSheet.drawFrame( g, left, top, 2, 0, 98, false, false );
      }

      // energy bar, blinking when low
      left = viewX + viewWidth - 1;
      int frame = 2;
      max = 0;
      if ( energy > 0 ) {
        max = Math.max( 0, (int) ( ( energy - 1 ) / 655360L ) + 1 );
        if ( max < 5 ) {
          if ( ( phaseTime / 250 & 1 ) != 0 ) {
            max = 0;
          }
        }
      }
      for ( int i = 0; i < 10; i++ ) {
        if ( frame != 1 ) {
          if ( i == 2 ) {
            frame = 3;
          }
          if ( i == 4 ) {
            frame = 4;
          }
          if ( i == max ) {
            frame = 1;
          }
        }
        spriteSheet.drawFrame( g, left, top, 2, 0, frame, false, false );
        left -= ( spriteSheet.widths[ 4 ] - 1 );
      }

      // collected crystals (action mode only)
      if ( gameMode == 1 ) {
        left = viewX + 1;
        top = viewY + viewHeight - 2;
        for ( int i = 0; i < defeatTarget; i++ ) {
          int icon = ( i < defeatedCount ? 6 : 5 );
          spriteSheet.drawFrame( g, left, top, 0, 2, icon, false, false );
          left += spriteSheet.widths[ icon ] + 1;
        }
      }
    }

    // "Ready!" screen with the mission description
    if ( phase == 2 ) {
      font.letterSpacing = 1;
      int top = 208 >> 1;
      switch ( gameMode ) {
        case 1:
          if ( collectTarget > 0 ) {
            top -= ( ( lineHeight * 3 ) >> 1 );
            font.drawText( g, levelLabel, 88, top, 1, 1 );
            top += lineHeight;
            font.drawText( g, "Collect", 88, top, 1, 1 );
            top += lineHeight;
            font.drawText( g, collectText, 88, top, 1, 1 );
            top += lineHeight;
          } else {
            if ( defeatTarget > 0 ) {
              top -= ( ( lineHeight * 4 ) >> 1 );
              font.drawText( g, levelLabel, 88, top, 1, 1 );
              top += lineHeight;
              font.drawText( g, "Defeat the", 88, top, 1, 1 );
              top += lineHeight;
              font.drawText( g, "Attackers and", 88, top, 1, 1 );
              top += lineHeight;
              font.drawText( g, defeatText, 88, top, 1, 1 );
              top += lineHeight;
            } else if ( asteroidTarget > 0 ) {
              top -= ( ( lineHeight * 3 ) >> 1 );
              font.drawText( g, levelLabel, 88, top, 1, 1 );
              top += lineHeight;
              font.drawText( g, "Destroy all", 88, top, 1, 1 );
              top += lineHeight;
              font.drawText( g, "Asteroids.", 88, top, 1, 1 );
              top += lineHeight;
            }
          }
          break;

          // classic game
        case 2:
          top -= ( ( lineHeight * 4 ) >> 1 );
          font.drawText( g, "Collect the", 88, top, 1, 1 );
          top += lineHeight;
          font.drawText( g, "Energy Items", 88, top, 1, 1 );
          top += lineHeight;
          font.drawText( g, "and avoid", 88, top, 1, 1 );
          top += lineHeight;
          font.drawText( g, "biting yourself.", 88, top, 1, 1 );
          top += lineHeight;
          break;
      }
      int blink = GameData.blinkSpacing[ ( int ) phaseTime / 100 & 3 ];
      font.letterSpacing = 1 + blink;
      font.drawText( g, "Ready!", 88, top, 1, 1 );
    }

    // draw pause screen
    if ( phase == 4 ) {
      font.letterSpacing = 1;
      font.drawText( g, "PAUSE", 88, 104 - lineHeight, 1, 1 );
      int blink = GameData.blinkSpacing[ ( int ) phaseTime / 100 & 3 ];
      font.letterSpacing = 1 + ( pauseChoice == 0 ? blink : 0 );
      font.drawText( g, "Continue", 88, 104, 1, 1 );
      font.letterSpacing = 1 + ( pauseChoice == 1 ? blink : 0 );
      font.drawText( g, "Cancel", 88, 104 + lineHeight, 1, 1 );
    }

    // end messages
    if ( phase == 5 ) {
      int top = 104;
      int blink = 1 + GameData.blinkSpacing[ ( int ) phaseTime / 100 & 3 ];
      switch ( endReason ) {
        case 1: {
          String header = null;
          String footer = null;
          if ( gameMode == 1 && timeLeft == 0 ) {
            header = "Time is up!";
            top -= lineHeight >> 1;
          }
          if ( gameMode == 1 && lives > 1 ) {
            footer = livesText;
          } else if ( gameMode == 1 && lives > 0 ) {
            footer = "Last Life";
          } else {
            footer = "Game Over";
          }

          // render header text if it is used
          if ( header != null ) {
            font.letterSpacing = 1;
            font.drawText( g, header, 88, top, 1, 1 );
            top += lineHeight;
          }

          // render footer text
          font.letterSpacing = blink;
          font.drawText( g, footer, 88, top, 1, 1 );
          return;
        }
        case 2:
          top -= ( lineHeight >> 1 );
          font.letterSpacing = blink;
          font.drawText( g, "Level Finished!", 88, top, 1, 1 );
          top += lineHeight;
          font.letterSpacing = 1;
          font.drawText( g, bonusText, 88, top, 1, 1 );
          return;
        case 3:
          font.letterSpacing = blink;
          font.drawText( g, "Game Cancelled", 88, 104, 1, 1 );
          break;
      }
    }
  }

  /**
   * render all sprites of the given layer
   *
   * @param g
   *          current graphics object to render into
   * @param layer
   *          layer of the sprites to render
   * @param ox
   *          x-offset of the map to render it to
   * @param oy
   *          y-offset of the map to render it to
   */
  private static final void paintSprites( Surface g, int layer, int ox, int oy ) {
    Sprite sprite;
    for ( int i = 0, sc = sprites.size(); i < sc; i++ ) {
      sprite = ( ( Sprite ) sprites.elementAt( i ) );
      if ( sprite.layer != layer ) {
        continue;
      }
      sprite.paint( g, ox, oy );
    }
  }

  /**
   * draw a sprite frame at the given fixed point world location.
   *
   * @param g
   *          current graphics object to render into.
   * @param ax
   *          x-location of sprite
   * @param ay
   *          y-location of sprite
   * @param ox
   *          x-offset to draw it on the screen
   * @param oy
   *          y-offset to draw it on the screen
   * @param spriteId
   *          identifier of the sprite frame to display
   * @param mirrorX
   *          if true, flip rendering along the x-axis
   * @param mirrorY
   *          if true, flip rendering along the y-axis
   */
  public static final void drawSprite( Surface g, long ax, long ay, int ox, int oy, int spriteId,
      boolean mirrorX, boolean mirrorY ) {
    spriteSheet.drawFrame( g, ox + (int) ( ( ax + 0x8000L ) >> 16 ),
        oy + (int) ( ( ay + 0x8000L ) >> 16 ), 1, 1, spriteId, mirrorX, mirrorY );
  }
}
