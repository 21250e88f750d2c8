/*
 * Runs a kart racing game on a MIDP canvas. A background thread repaints frame after frame, and
 * paint dispatches on _mainState to the intro splash, the staged image loading, the menu state
 * machine in Update_Menu or the race state machine in Update_Game. All game state lives in fields
 * shared by these methods. keyPressed and keyReleased record keys into _keyMap, and keyUpdate ages
 * those entries once per frame. A race scrolls a pseudo-3D road whose bends come from the
 * per-level _race table, spawns decor, an obstacle and a sumo from pooled Object instances, and
 * counts laps at the finish line. Scores, names, language, music flag and level locks are packed
 * into one 182-byte record that Load_Records reads at start and Save_Records writes after a new
 * high score and on exit or hide.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Canvas and game loop in one object. The constructor starts a thread on run, which paints until
 * _mainState becomes S_EXIT. GameCanvas is built with super(false), so key events are not
 * suppressed and keyPressed and keyReleased receive input.
 */
class GameScreen extends GameCanvas implements Runnable
{   
    /**
     * Frame counter, incremented once per pass of run. Its parity and small moduli pace animations
     * and alternate physics steps, such as the curve push on even frames.
     */
    int _cptMain;
    /**
     * Playfield size. Drawing offsets of 25 and 38 place this 128 by 128 area inside the 176 by
     * 220 screen, and paint blacks out the border around it.
     */
    static final int SCR_W = 128,SCR_H = 128;
    Image2 _img[], _media;
    /**
     * _time is race seconds. _cptRace and _cptBend accumulate distance as speed/10 per second.
     * _cptTurn is steering lean from -6 to 6. _cptLap, _cptFinish, _cptBoost and the arrow
     * counters are frame timers where 0 means idle.
     */
    int _time,_cptLap,_cptOff,_cptArrowLeft,_cptArrowRight, _cptFps,_cptFinish,_cptRace,_gameState, _speed, _kart, _menuState, _cptCurs, _cptBoost, _mainState, _cptLoad, _levelX, _cptBend, _bendLength, _cptTurn, _cptWin, _fps;
    /**
     * _shakeY toggles between 0 and 1 to jolt the driver sprite after a crash. _lang indexes
     * BACK_X and the flag grid (0 to 5, or -1 until chosen). _level is a level id from BEACH to
     * JUNGLE. _curs is the cursor row of the current menu.
     */
    byte _position, _shakeY, _lap, _lang, _level, _curs, _menuDir, _help;
    /**
     * Pooled objects: one finish line, one obstacle or boost, one sumo and NB_DECOR decor slots.
     * GameInit creates them and the race reuses them by changing their _state.
     */
    Object _finish, _obj, _sumo;
    Object _decor[];
    /**
     * _roadX is the lateral offset, clamped to LEFT_LIM..RIGHT_LIM. _X and _Y are the driver's
     * centre column and bottom row in playfield coordinates. _kartX is the slide position on the
     * kart-select screen.
     */
    int _kartX,_X,_Y,_score,_cptRoad,_roadX,_cptLetter;
    byte _anim;
    /**
     * _curvX is the curvature being drawn (-4 to 4, from the race table). It moves one step every
     * other frame toward _curvWanted, which holds the active bend's curvature, or 0 on a straight.
     */
    byte _curvX,_curvWanted;
    /**
     * Millisecond timestamps: _sec ticks the race clock, _roadTime ticks road progress and _begin
     * times the intro splash.
     */
    long _sec, _begin, _t, _roadTime;
    /**
     * _paint makes paint return at once if it is re-entered while a frame is still being drawn.
     */
    boolean _ok,_back,_paint,_levelMove,_kartMove, _offRoad;
    game_2 midlet;
    
    /**
     * Stamped by run just before each repaint. paint sleeps so that a frame takes at least 40 ms
     * from this point, which is about 25 frames per second.
     */
    long last_paint = 0;
    
    // Different kind of objects which can be encountered in the game
    static final byte O_DECOR = 0;
    static final byte O_FINISH = 1;
    static final byte O_OBJ = 2;
    
    static final byte M_HELP = 1;
    static final byte M_SCORES = 2;
    static final byte M_OPTIONS = 3;
    static final byte M_CREDITS = 4;
    static final byte M_ENTER_SCORE = 5;
    static final byte M_CHOOSE_RACE = 6;
    static final byte M_CHOOSE_KART = 7;
    static final byte M_CHOOSE_LANG = 8;
    
    // Main states
    static final byte S_INTRO = 0;
    /**
     * _mainState values. The S_LOAD_* states spread image loading over several frames so that a
     * loading screen is drawn before the heavy work starts.
     */
    static final byte S_LOAD_BEGIN = 1;
    static final byte S_LOAD_GAME = 2;
    static final byte S_LOAD_MENU = 3;
    static final byte S_MENU = 4;
    static final byte S_GAME = 5;
    static final byte S_EXIT = 6;
    
    /**
     * Constants
     */
    static final byte ROAD_L3 = 23;
    /**
     * Road images for curvatures -3 to 3 occupy consecutive _img slots 23 to 29, so ROAD_C plus an
     * offset selects one.
     */
    static final byte ROAD_L2 = 24;
    static final byte ROAD_L1 = 25;
    static final byte ROAD_C = 26;
    static final byte ROAD_R1 = 27;
    static final byte ROAD_R2 = 28;
    static final byte ROAD_R3 = 29;
    
    /**
     * _gameState values for a race. G_WIN (5) is declared further down and shows the victory
     * picture before G_END.
     */
    static final byte G_INIT = 0;
    static final byte G_INTRO = 1;
    static final byte G_PLAYING = 2;
    static final byte G_PAUSE = 3;
    static final byte G_END = 4;
    
    /**
     * Reset_Data places the finish line on screen at the start, so its first crossing sets _lap to
     * 1. The race ends once _lap exceeds this value, which happens at the fourth crossing.
     */
    static final byte NB_LAP = 3;
    
    /**
     * X position of the back label for each of the six languages, indexed by _lang.
     */
    static final short[] BACK_X = {
      73, 73, 90, 80, 55, 65
    };
        
    /**
     * Road geometry in playfield pixels. At the top road row the edges sit at ROAD_LEFT and
     * ROAD_SIZE, and that row is ROAD_SIZE itself. Draw_Game widens the road by 2 pixels per side
     * for each row further down.
     */
    static final int ROAD_LEFT = 42;
    static final int ROAD_WIDTH = 44;
    static final int ROAD_SIZE = ROAD_LEFT+ROAD_WIDTH;
    /**
     * Driver start column and bottom row. During play _X is rebuilt every frame as X_INIT plus
     * half of _roadX.
     */
    static final int X_INIT = 64;
    static final int Y_INIT = 124;
    /**
     * Limits for _roadX. Halved with a shift, they keep _X between 16 and 111, because -95 >> 1 is
     * -48.
     */
    static final int RIGHT_LIM = 95;
    static final int LEFT_LIM = -95;
    static final int KART_X_INIT = 45;
    /**
     * Rest positions of the level and kart carousels. A slide ends when the position steps back
     * onto exactly this value.
     */
    static final int LEVEL_X_INIT = 17;
    static final short LOAD_Y = 60;
    
    static final short PAUSE_Y = 115;
    static final short PAUSE_X = 80;
    static final int ARROW_Y = 60;
    static final int ARROW_X1 = 1;
    static final int ARROW_X2 = 112;
    static final short BACK_Y = 115;
    
    /**
     * Indexes into _keyMap; NB_KEY is their count.
     */
    static final byte KEY_SOFT1 = 0;
    static final byte KEY_SOFT2 = 1;
    static final byte KEY_UP = 2;
    static final byte KEY_DOWN = 3;
    static final byte KEY_LEFT = 4;
    static final byte KEY_RIGHT = 5;
    static final byte KEY_NUM0 = 6;
    static final byte KEY_NUM1 = 7;
    static final byte KEY_NUM2 = 8;
    static final byte KEY_NUM3 = 9;
    static final byte KEY_NUM4 = 10;
    static final byte KEY_NUM5 = 11;
    static final byte KEY_NUM6 = 12;
    static final byte KEY_NUM7 = 13;
    static final byte KEY_NUM8 = 14;
    static final byte KEY_NUM9 = 15;
    static final byte KEY_STAR = 16;
    static final byte KEY_POUND = 17;
    static final byte KEY_OK = 18;

    static final byte NB_KEY = 19;
    /**
     * Size of _img. The image slot constants below range from 0 to 29.
     */
    static final byte NB_IMG = 30;
    static final byte NB_DECOR = 3;



    byte _dir;
    /**
     * Steering and carousel direction, multiplied into the _roadX and _scroll steps.
     */
    final static byte DIR_LEFT = -1,DIR_RIGHT = 1;
    
    /**
     * Per-key state. A held key counts up from 1 to at most 20 (frames held). -1 means just
     * released or consumed, -2 means one frame later, and 0 means idle. Readers test for > 0 and
     * write -1 to consume a press, so it does not act again until the key is pressed anew.
     */
    byte[] _keyMap;
    
    static final byte NONE = 0;
    /**
     * Level ids. They also index _race, SUMO_TIME, DECOR_HEIGHT, _highScores and _locked, and the
     * menu order follows these values, from BEACH (0) to JUNGLE (4).
     */
    static final byte ICE = 3;
    static final byte DESERT = 1;
    static final byte BEACH = 0;
    static final byte JUNGLE = 4;
    static final byte MOUNTAIN = 2;
    
    static final byte SND_ZIK = 0;
    
    /**
     * Slots in _img that hold each loaded image sheet.
     */
    static final byte SMOKE = 21;
    static final byte ARROW = 5;
    static final byte BACK = 22;
    static final byte CURSOR = 4;
    static final byte FLAGS = 1;
    static final byte BANDEAU = 6;
    static final byte STARS = 7;
    static final byte KARTS = 8;
    static final byte MENU = 2;

    static final byte BG_1 = 10;
    static final byte SKY = 11;

    static final byte START = 12;
    static final byte START_FIRE = 13;
    static final byte DECOR_1 = 14;
    static final byte HOLE = 15;
    static final byte OIL = 16;
    static final byte BOOST = 17;
    static final byte POSITION = 18;
    static final byte SUMO = 19;
    /**
     * CENTER through LEFT_1 are frame numbers in the DRIVER sheet, from hard left (0) to hard
     * right (6). They are not _img slots.
     */
    static final byte CENTER = 3;
    static final byte RIGHT_1 = 4;
    static final byte RIGHT_2 = 5;
    static final byte RIGHT_3 = 6;
    static final byte LEFT_3 = 0;
    static final byte LEFT_2 = 1;
    static final byte LEFT_1 = 2;
    static final byte DRIVER = 9;
    static final byte INTRO = 0;
    static final byte FONT_1 = 3;

    
    static final byte WIN = 20;

    /**
     * Driver sprite size. _X is the sprite's centre (drawn at _X - K_WIDTH_2) and _Y its bottom
     * edge (drawn at _Y - K_HEIGHT).
     */
    static final byte K_WIDTH = 30;
    static final byte K_WIDTH_2 = 15;
    static final byte K_HEIGHT = 23;
    
    /**
     * Sumo sprite size, used for drawing and for the sumo contact band in Update_Game.
     */
    static final byte SUMO_WIDTH = 20;
    static final byte SUMO_HEIGHT = 32;
    

    static final byte G_WIN = 5;
    
    int _speedMax,_startX,_startY;
    /**
     * Star counts on the kart-select screen, indexed by _kart. The driving figures come from
     * Reset_Data and Update_Game instead.
     */
    static final byte SPEED[] = {3,2,4};
    int _acc,_weight,_xRight,_xLeft;
    byte _boost,_rebound;
    int[] _road, _race[], _yellow1, _yellow2;
    Random _rand = null;    
    int _scroll;       // horizontal scrolling of the background
    
    static final byte ACC[] = {3,5,1};
    static final byte WEIGHT[] = {3,2,4};
    /**
     * Decor sprite height per level. It is subtracted so that the sprite's bottom sits on its road
     * row.
     */
    static final byte DECOR_HEIGHT[] = {47,49,46,22,46};
    /**
     * Hitbox width and draw height for each _obj._nb value: hole, oil and boost.
     */
    static final byte OBJ_WIDTH[] = {35,30,16};
    static final byte OBJ_HEIGHT[] = {16,7,12};
    /**
     * Seconds the sumo countdown must reach, per level, before a sumo is requested. The countdown
     * runs in the once-per-second block of Update_Game.
     */
    static final int SUMO_TIME[] = {25,30,30,30,35};
    
    /**
     * _cptObj and _cptDecor gain speed/10 per frame toward a spawn. _cptSumo counts seconds.
     * _cptShake and _cptStart are frame timers.
     */
    int _cptObj,_cptSumo,_cptDecor,_cptShake,_cptStart;
    byte _levelScore;
    /**
     * Five scores per level in ascending order. Index 0 is the lowest; index 4 is the highest and
     * is drawn at the top of the table.
     */
    int[][] _highScores;
    /**
     * Fifteen bytes per level hold five three-letter names as lowercase character codes. Entry i
     * uses bytes 3i to 3i+2 and matches _highScores[level][i].
     */
    byte[][] _names;
    
    static final byte M_MAIN = 0;
    
    
    /**
     * Object states. A state at or below O_MOVE counts as alive and is updated and drawn. O_DEAD
     * marks a free pooled object. O_SUMO has the same value, 3, and is used as the kind passed to
     * New_Object.
     */
    static final byte O_INIT = 0;
    static final byte O_MOVE = 1;
    static final byte O_BOOST = 2;
    static final byte O_DEAD = 3;
    static final byte O_SUMO = 3;
    
    /**
     * _obj._nb kinds. HOLE + _nb selects the image sheet, so kind 2 draws from the BOOST slot.
     */
    static final byte O_HOLE = 0;
    static final byte O_OIL = 1;
    static final byte O_XPLODE = 2;
    
    /**
     * Name-entry state. _nbLetter is the letter being edited (0 to 2), _tmpLetter holds letters as
     * 0 to 25, and _enterScore tells S_LOAD_MENU to open name entry.
     */
    byte _nbLetter;
    boolean _enterScore;
    int _tmpScore;
    byte[] _tmpLetter;
    /**
     * One flag per level: 0 means playable and 1 means locked. Winning a level clears the next
     * level's flag.
     */
    byte[] _locked;
    
    byte _credit;
    
    /**
     * Vibrate only vibrates while _isVibro is 0. _isMusic is kept in byte 175 of the record.
     */
    byte _isVibro;
    byte _isMusic;
    
    byte _statSpeed, _statAcc, _statWeight;
    
    MultiOutPut mu = null;
    
    /**
     * GameInit runs before the thread starts, so run and paint find the arrays, the pooled objects
     * and the saved settings ready from the first frame.
     */
    public GameScreen(game_2 midlet)
    {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        GameInit();
        new Thread(this).start();
    }
    
    /**
     * Absolute value computed by hand. It is used on Random.nextInt() % n, whose result lies
     * strictly between -n and n.
     */
    int Abs(int x)
    {
        int res;
        if(x >= 0) res = x;
        else res = 0 - x;
        return res;
    }
    
    
    /**
     * Draws the two selector arrows, using the pressed frame while that arrow's counter runs. A
     * menu sets the counter to 1 on a press, and this method advances it until it passes 10, so
     * the pressed look lasts 10 frames.
     */
    void Draw_Arrows(Graphics g)
    {        
       if(_cptArrowLeft == 0) _img[ARROW].drawFrame(g, ARROW_X1 + 25, ARROW_Y + 38, LEFT_2, Graphics.TOP | Graphics.LEFT);
       else _img[ARROW].drawFrame(g, ARROW_X1 + 25, ARROW_Y + 38, LEFT_3, Graphics.TOP | Graphics.LEFT);
       
       if(_cptArrowRight == 0) _img[ARROW].drawFrame(g, ARROW_X2 + 25,ARROW_Y + 38, 2, Graphics.TOP | Graphics.LEFT);
       else _img[ARROW].drawFrame(g, ARROW_X2 + 25,ARROW_Y + 38, 3, Graphics.TOP | Graphics.LEFT);
       
       if(_cptArrowLeft > 0)
       {
           _cptArrowLeft++;
           if(_cptArrowLeft > 10)_cptArrowLeft = 0;
       }
       
       if(_cptArrowRight > 0)
       {
           _cptArrowRight++;
           if(_cptArrowRight > 10)_cptArrowRight = 0;
       }
    }
    
    /**
     * Renders one race frame from back to front: sky and level backdrop, road edges and stripes,
     * finish line, obstacle, sumo and decor, driver and boost smoke, then the HUD and the start
     * light. Only locals and the clip change; game fields are only read.
     */
    void Draw_Game(Graphics g)
    {
        int i,x1,x2,y;
        
        // Clips to the playfield so that sprites sliding past its edges are cut off before the
        // black border.
        g.setClip(25, 38,SCR_W,SCR_H);
        
        _img[SKY].draw(g, 25, 38, Graphics.TOP | Graphics.LEFT);
        // Each level fills a sky-coloured band, draws its backdrop at _scroll, then fills the
        // ground below the horizon from row 124.
        switch(_level)
        {
            case BEACH:
                g.setColor(0xFFABD1FF);
                g.fillRect(25, 38 + 37, SCR_W, 50);
                // The beach backdrop switches between frames 0 and 1 every two frames ((_cptMain %
                // 4) / 2). It is drawn three times, 93 pixels apart, so the copies cover the width
                // while it scrolls.
                _img[BG_1].drawFrame(g,(_scroll - 93 + 25), 113,(_cptMain%4 / 2),Graphics.TOP | Graphics.LEFT);
                _img[BG_1].drawFrame(g,(_scroll + 25), 113,(_cptMain%4 / 2),Graphics.TOP | Graphics.LEFT);
                _img[BG_1].drawFrame(g,(_scroll + 93 + 25), 113,(_cptMain%4 / 2),Graphics.TOP | Graphics.LEFT);
                g.setClip(25, 38,SCR_W,SCR_H);
                g.setColor(0xFFFFEB20);
                g.fillRect(25, 124, SCR_W,42);
            break;
                
            case DESERT:
                g.setColor(0xFFF9C503);
                g.fillRect(25, 38 + 37, SCR_W, 50);
                _img[BG_1].draw(g, (_scroll + 25), 82,Graphics.TOP | Graphics.LEFT);
                _img[BG_1].draw(g, (_scroll + 128 + 25), 82,Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFFFFF529);
                g.fillRect(25, 124, SCR_W,42);
            break;
                
            case MOUNTAIN:
                g.setColor(0xFFABD1FF);
                g.fillRect(25, 38 + 37, SCR_W, 50);
                _img[BG_1].draw(g,(_scroll - 100 + 25), 94, Graphics.TOP | Graphics.LEFT);
                _img[BG_1].draw(g,(_scroll + 25), 94,Graphics.TOP | Graphics.LEFT);
                _img[BG_1].draw(g,(_scroll + 100 + 25), 94,Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFF1EBD38);
                g.fillRect(25, 124, SCR_W,42);
            break;
                
            case ICE:
                g.setColor(0xFFABD1FF);
                g.fillRect(25, 38 + 37, SCR_W, 50);
                _img[BG_1].draw(g,(_scroll - 110 + 25), 90, Graphics.TOP | Graphics.LEFT);
                _img[BG_1].draw(g,(_scroll + 25), 90, Graphics.TOP | Graphics.LEFT);
                _img[BG_1].draw(g,(_scroll + 110 + 25), 90, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffffff);
                g.fillRect(25, 124, SCR_W,42);
            break;
                
            case JUNGLE:
                g.setColor(0xFFABD1FF);
                g.fillRect(25, 38 + 37, SCR_W, 50);
                _img[BG_1].draw(g,(_scroll - 100 + 25), 81, Graphics.TOP | Graphics.LEFT);
                _img[BG_1].draw(g,(_scroll + 25), 81, Graphics.TOP | Graphics.LEFT);
                _img[BG_1].draw(g,(_scroll + 100 + 25), 81, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xFF1EBD38);
                g.fillRect(25, 124, SCR_W,42);
            break;
        }

        // ROAD
        if(_curvX < 0) y = _curvX + 1;
        else if(_curvX > 0) y = _curvX - 1;
        else y = 0;        
        
        // y is _curvX moved one step toward zero. Curvatures -4..4 therefore map to
        // ROAD_L3..ROAD_R3, and ±1 still uses the straight image. For example, _curvX = 4 gives y
        // = 3, which selects ROAD_R3.
        _img[ROAD_C + y].draw(g, 25, 124, Graphics.TOP | Graphics.LEFT);
        
        // One pass per road row, from the horizon (i = 0) downward, 42 rows in all. _road gives
        // each row's sensitivity to curvature.
        for(i = 0; i < _road.length; i++)
        {
            // The edges widen by 2 pixels per row and shift by _curvX * (_road[i] / 4). With
            // _curvX = 3 the top row moves 3 * 20 = 60 pixels while rows from 35 down stay put,
            // which bends the far end of the road.
            x1 = ROAD_LEFT - (2 * i) + (_curvX * (_road[i] / 4)) + 25;
            x2 = ROAD_SIZE + (2 * i) + (_curvX * (_road[i] / 4)) + 25;
            // Row i sits at playfield row ROAD_SIZE + i, plus 38 for the screen offset.
            y = ROAD_SIZE + i + 38;
            g.setColor(0xFFFFFFFF);
            
            // LANE MARKING
            if((i >= _yellow1[0] && i < _yellow1[0] + _yellow1[1]) || (i >= _yellow2[0] && i < _yellow2[0] + _yellow2[1]))g.drawLine((x1+x2)/2 -i/5, y, (x1+x2)/2 +i/5, y);
            
            //FINISH  LINE
            if(_finish._state <= O_MOVE)
            {
                g.setColor(0xFFFFFFFF);
                // The finish line is drawn on the row equal to _finish._posY. Its thickness, i / 3
                // pixels, grows the lower the line sits.
                if (i == _finish._posY)g.fillRect(x1, y, x2 - x1, i/3);
            }
        }

        // DISPLAY OBSTACLES & SUMO
        if(_obj._state <= O_MOVE)_img[HOLE + _obj._nb].drawFrame(g,_obj._posX + 25, _obj._posY + 38 + ROAD_SIZE - OBJ_HEIGHT[_obj._nb], _obj._zoom,Graphics.TOP | Graphics.LEFT);
        // Sprites are anchored by their bottom edge: posY + ROAD_SIZE is the road row they stand
        // on, minus the sprite height. _zoom selects the size frame.
        if(_sumo._state <= O_MOVE)_img[SUMO].drawFrame(g,_sumo._posX + 25, _sumo._posY + 38 + ROAD_SIZE - SUMO_HEIGHT, _sumo._zoom,Graphics.TOP | Graphics.LEFT);
        
        // Each live decor is drawn twice, at _posX and at _transX, on the same row and with the
        // same frame.
        for(byte j = 0; j < NB_DECOR; j++)
        {
            if(_decor[j]._state <= O_MOVE)
            {
                _img[DECOR_1].drawFrame(g,_decor[j]._posX + 25, _decor[j]._posY + 38 + ROAD_SIZE - DECOR_HEIGHT[_level],_decor[j]._zoom,Graphics.TOP | Graphics.LEFT);
                _img[DECOR_1].drawFrame(g,_decor[j]._transX + 25, _decor[j]._posY + 38 + ROAD_SIZE - DECOR_HEIGHT[_level],_decor[j]._zoom,Graphics.TOP | Graphics.LEFT);
            }
        }
        
        
        // DRIVER
        _img[DRIVER].drawFrame(g,_X - K_WIDTH_2 + 25, _Y + 38 - K_HEIGHT + _shakeY,_anim,Graphics.TOP | Graphics.LEFT);         
                
        // While _cptBoost runs, boost smoke cycles through three frames under the driver, changing
        // every two frames.
        if (_cptBoost > 0) _img[SMOKE].drawFrame(g,_X + 5 - K_WIDTH_2 + 25, _Y + 38 + 7 - K_HEIGHT, (_cptMain%6) / 2,Graphics.TOP | Graphics.LEFT);
        
        // DISPLAY TIME
        
        Draw_Time(g, _time, 26, 39);
        
        //DISPLAY POSITION
        _img[POSITION].drawFrame(g,102 - 18, 38, _position,Graphics.TOP | Graphics.LEFT); 
        
        // DISPLAY STATS        
        mu.print(g, SCR_W - 5,  38 + 1, "" + _speed);   
        mu.print(g, SCR_W - 13,  38 + 13, "km/h");
                
        // Lap counter, shown as _lap followed by /3.
        mu.print(g, 25 ,  38 + 13, Integer.toString(_lap));
        mu.print(g, 35 ,  38 + 13, "/3");
        
        // DISPLAY BOOST
        if(_boost > 0)
        {
            _img[BOOST].drawFrame(g, 25, 65,4,Graphics.TOP | Graphics.LEFT);
            mu.print(g, 39 ,  38 + 28, Integer.toString(_boost));
        }
        
        mu.print(g, 105, 153, 20, Graphics.LEFT);
        
        //DISPLAY END RACE
        if(_cptFinish > 0)mu.print(g, 25,  98, 39, 2);
        else if(_cptLap > 0 && _cptMain%4 < 2)
        {
            // Between laps the lap banner and number blink, visible two frames out of every four,
            // for the 20 frames of _cptLap. Once _cptFinish starts, the end banner replaces them.
            mu.print(g, 25,  98, 38, 2);
            mu.print(g, SCR_W - 23,   98, Integer.toString(_lap));
        }
        
        // Restores the playfield clip before the start light is drawn.
        g.setClip(25, 38,SCR_W,SCR_H);
        
        //DISPLAY RED LIGHT
        _img[START].draw(g,_startX + 25, _startY + 38,Graphics.TOP | Graphics.LEFT);
        // The lit lamp moves right as _cptStart passes 15 and 30. At 30 the third lamp switches to
        // frame 1, and Update_Game enters G_PLAYING on the same count.
        if(_cptStart < 15)_img[START_FIRE].drawFrame(g,_startX + 4 + 25, _startY + 3 + 38,0,Graphics.TOP | Graphics.LEFT);
        else if(_cptStart < 30)_img[START_FIRE].drawFrame(g,_startX + 20 + 25, _startY + 3 + 38,0,Graphics.TOP | Graphics.LEFT);
        else _img[START_FIRE].drawFrame(g,_startX + 36 + 25, _startY + 3 + 38,1,Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Prints minutes, a separator and two-digit seconds. For 62 seconds it prints 1, then 0 and 2
     * separately, so seconds below 10 get a leading zero.
     */
    void Draw_Time(Graphics g,int time, int x, int y)
    {   
        mu.print(g,x,y,Integer.toString(time / 60));
        mu.print(g,x + 1,y," : ");        
        int sec = time % 60;        
        if(sec >= 10)mu.print(g,x + 15,y,Integer.toString(sec));
        else
        {
            mu.print(g,x + 15,y,"0");
            mu.print(g,x + 25,y,Integer.toString(sec));
        }
    }
    
    /**
     * Drops the references to images, pooled objects and mu so they can be collected. Called from
     * run on exit and from hideNotify.
     */
    void GameExit()
    {
        int i = 0;
        for(i = 0; i < NB_IMG; i++)
        {
            if (_img[i] != null)
            {
                _img[i] = null;
            }
        }

        mu = null;
        _finish = null;
        _obj = null;
        _sumo = null;
        
        
        for(i = 0; i < NB_DECOR; i++)_decor[i] = null;
    }
        
    /**
     * Creates the random source, key map, pooled objects and score tables, then loads the record.
     * Load_Records writes into _highScores, _names and _locked, so these must be allocated first.
     */
    void GameInit()
    {
        _rand = new Random();
        _keyMap = new byte[NB_KEY];
        
        // Curve weight per road row, from the horizon down. It is large near the top so that
        // distant road swings most, and 0 for the last seven rows so that the road under the kart
        // stays fixed.
        _road = new int[]{80,75,70,65,60,56,52,48,44,40,37,34,31,28,26,24,22,20,18,16,15,14,13,12,11,10,9,8,7,6,5,4,3,2,1,0,0,0,0,0,0,0};
        
        // per race: triples of {distance, bend length, curvature}; a curvature of 0 places the finish line
        _race = new int[][]{{70,50,3,170,40,-2,230,50,3,360,40,2,440,30,3,500,30,-2,560,40,3,610,0,0},
                            {40,40,-4,100,30,3,150,30,3,230,30,3,300,30,-3,350,50,4,500,40,2,550,30,-2,580,30,4,660,0,0},
                            {30,20,2,100,30,2,160,30,3,190,30,-2,270,50,3,320,40,3,390,30,-4,460,20,-2,510,40,2,560,20,3,640,0,0},
                            {60,40,3,160,30,3,190,40,-3,280,40,4,320,40,-4,380,40,4,540,40,-2,590,30,2,660,0,0},
                            {40,40,-4,140,50,4,260,30,-4,330,50,4,410,30,-2,450,50,4,550,40,-4,640,40,3,740,40,3,870,30,2,950,60,4,1070,30,-2,1110,0,0}
                        };
 
        _mainState = S_INTRO;
                
        _img = new Image2[NB_IMG];  
        
        _yellow1 = new int[2];
        _yellow2 = new int[2];
        
        // The game's own Object class, not java.lang.Object. Each instance is given this screen
        // and its kind.
        _finish = new Object(this,O_FINISH);
        _obj = new Object(this,O_OBJ);
        _sumo = new Object(this,O_SUMO);        
        _decor = new Object[NB_DECOR];
        
        for(byte i = 0; i < NB_DECOR; i++) _decor[i] = new Object(this,O_DECOR);
        
        _highScores = new int[5][5];        
        _names = new byte[5][15];
        _tmpLetter = new byte[3];
        _locked = new byte[5];
        
        Load_Records();
        // Starts the intro splash timer that paint checks.
        _begin = System.currentTimeMillis();
    }

    /**
     * Fills every setting with its default first and then overwrites it from record 1 of
     * "RacingRecord" when that record exists. On first launch a 182-byte record is added, and
     * Save_Records, which only updates an existing record, writes the defaults into it.
     * Any RMS exception is swallowed and leaves the defaults in place.
     */
    void Load_Records()
    {      
        try
        {
            // Layout of record 1: bytes 0-99 hold the scores as four decimal digits each (20 bytes
            // per level), 100-174 the names, 175 the music flag, 176 the language and 177-181 the
            // lock flags.
            byte[] tmpStore = new byte[182];
            for (byte i = 0; i < 5; i++)
            {
                // Defaults: 50, 100, 150, 200 and 250 for each level, with names "zzz". Only level
                // 0 starts unlocked, and _lang -1 makes startup open the language chooser.
                for (byte j = 0; j < 5; j++) _highScores[i][j] = 50 * (j + 1);
                for (byte k = 0; k < 15; k++) _names[i][k] = 'z';
                
                //defaults before real load
                _locked[0] = 0;
                _locked[1] = 1;
                _locked[2] = 1;
                _locked[3] = 1;
                _locked[4] = 1;
                _lang = -1;
                _isMusic = 0;
            }            
            // Opened with create set, so on first launch an empty store is created and the else
            // branch runs.
            RecordStore rs = RecordStore.openRecordStore("RacingRecord", true);            
            if(rs.getNumRecords() > 0 ) 
            {                
                rs.getRecord(1, tmpStore, 0);              
                for (byte idxLevel = 0; idxLevel < 5; idxLevel++)
                {
                    for (byte idxScore = 0; idxScore < 5; idxScore++) {
                        // Recombines the four digits, so bytes 0, 1, 5, 0 give 150.
                        _highScores[idxLevel][idxScore] = (tmpStore[idxLevel * 20 + idxScore * 4]) * 1000 + (tmpStore[idxLevel * 20 + idxScore * 4 + 1]) * 100 + (tmpStore[idxLevel * 20 + idxScore * 4 + 2]) * 10 + (tmpStore[idxLevel * 20 + idxScore * 4 + 3]);
                    }
                }
                for (byte idxLevel = 0; idxLevel < 5; idxLevel++) {
                    for (byte idxName = 0; idxName < 15; idxName++) _names[idxLevel][idxName] = tmpStore[100 + (idxLevel * 15 + idxName)];
                }
                _isMusic = tmpStore[175];
                _lang = tmpStore[176];
                
                for(byte i = 0; i < 5; i++)_locked[i] = tmpStore[177 + i];
            }
            else
            {
                // Adds a zero-filled record, which becomes id 1 in a new store, for Save_Records
                // to overwrite.
                rs.addRecord(tmpStore, 0, tmpStore.length);
                rs.closeRecordStore();
                // The new record holds only zeros until Save_Records writes the defaults into it.
                Save_Records();
                return;
            }
            rs.closeRecordStore();
        }catch (Exception ex) {        
        }
        System.gc();
    }
    
    /**
     * Revives a dead pooled object of the given kind by setting it to O_INIT. Decor takes the
     * first free of the NB_DECOR slots. When no object of that kind is free, nothing happens.
     */
    void New_Object(int type)
    {
        if(type == O_DECOR)
        {
            for(byte i = 0; i < NB_DECOR; i++)
            {
                if(_decor[i]._state == O_DEAD)
                {
                    _decor[i]._state = O_INIT;
                    return;
                }
            }
        }
        else if(type == O_OBJ)
        {
            if(_obj._state == O_DEAD)_obj._state = O_INIT;
        }
        else if(type == O_SUMO)
        {
            if(_sumo._state == O_DEAD)_sumo._state = O_INIT;
        }
    }
    
    /**
     * Resets the race values to their start: clock, kart position, road and curve, laps, counters,
     * pooled objects, background scroll, and the chosen kart's top speed, acceleration and weight.
     */
    void Reset_Data()
    {
        int i;
        _score = 0;
        _enterScore = false;
        _tmpScore = 0;
        _time = 0;
        _X = X_INIT;
        _Y = Y_INIT;
        _anim = CENTER;
        // The finish line starts on screen and moving, so passing it at the start counts as lap 1.
        _finish._posY = 23;
        _finish._state = O_MOVE;
        
        _roadX = 0;
        _curvX = _curvWanted = 0;

        _speed = 0;
        _cptTurn = 0;
        _cptRoad = _cptRace = _cptBend = 0;

        // The second stripe begins below the last road row. It is not drawn, and the first playing
        // frame resets it to row 0.
        _yellow1[0] = 10;
        
        _yellow2[0] = 60;
        
        _lap = 0;
        _bendLength = 0;

        _cptRoad = 0;
        
        //For start countdown
        _startX = 37;
        // The start light begins above the playfield and drops in during G_INTRO.
        _startY = -20;
        _rebound = 0;
        _cptStart = 0;

        _roadTime = System.currentTimeMillis();

        //For OBJECTS & DECORS
        _sec = System.currentTimeMillis();
        _cptObj = _cptBoost = _boost = 0;
        // _position selects a frame of the POSITION sheet (8 frames). A value of 0 at the finish
        // leads to the win screen.
        _position = 7;
        // The decor counter starts halfway to 80, so the first decor appears sooner.
        _cptDecor = 40;
        _cptLap = 0;
        _cptFinish = 0;

        // The sumo countdown starts at 10 seconds. On BEACH, whose threshold is 25, the first sumo
        // is therefore due after 15 more seconds.
        _cptSumo = 10;
        
        _offRoad = false;
        _cptOff = 0;
        
        _shakeY = 0;
        _cptShake = 0;

        _obj._state = O_DEAD;               //dead like state is default, overwritten by new objects
        _sumo._state = O_DEAD;
        
        for(i = 0; i < NB_DECOR; i++)_decor[i]._state = O_DEAD;
        
        // initial background scroll
        if (_level != MOUNTAIN && _level != JUNGLE)
        {
            // Starting backdrop offset per level, inside the wrap range that Update_Game uses for
            // that level.
            if (_level == BEACH)_scroll = 17;
            else if (_level == ICE)_scroll = 9;
            else if(_level == DESERT)_scroll = 0;
        }
        else _scroll = 14;

        //Select stats
        if (_kart == 0)
        {
            // Kart 0 has top speed 100 and gains 2 per frame. Kart 1 has 90 and 3, kart 2 has 120
            // and 1. _weight sets the odd-frame curve push, 2 - _weight pixels.
            _speedMax = 100;
            _acc = 2;
            _weight = 2;
        }
        else if (_kart == 1)
        {
            _speedMax = 90;
            _acc = 3;
            _weight = 1;
        }
        else
        {
            _speedMax = 120;
            _acc = 1;
            _weight = 2;
        }
    }
    
    /**
     * Marks the direction keys as released, so a held key must be pressed again before it counts.
     * Menus call this to move one step per press.
     */
    void Reset_Direction_Keys()
    {
        _keyMap[KEY_UP]  = -1;
        _keyMap[KEY_DOWN] = -1;
        _keyMap[KEY_LEFT] = -1;
        _keyMap[KEY_RIGHT] = -1;
        _keyMap[KEY_NUM2] = -1;
        _keyMap[KEY_NUM8] = -1;
        _keyMap[KEY_NUM4] = -1;
        _keyMap[KEY_NUM6] = -1;
    }
     
    /**
     * Writes the settings into record 1, but only if the store already holds a record. Creating
     * the store and the record is left to Load_Records on first launch. RMS errors are ignored.
     */
    void Save_Records()
    {
        byte[] tmpStore = new byte[182];
        try
        {
            // Opened with create off, so a missing store throws and the catch skips the save.
            RecordStore rs = RecordStore.openRecordStore("RacingRecord", false);
            if(rs.getNumRecords() > 0 ) 
            {
                for (byte idxLevel = 0; idxLevel < 5; idxLevel++)
                {
                    for (byte idxScore = 0; idxScore < 5; idxScore++)
                    {
                        // Splits a score into decimal digits, so 1234 gives 1, 2, 3 and 4. Each
                        // digit fits in a byte while the score stays below 10000, and a race score
                        // is at most 1000.
                        byte milliers = (byte) (_highScores[idxLevel][idxScore] / 1000);
                        byte centaines = (byte) ((_highScores[idxLevel][idxScore] - 1000 * milliers) / 100);
                        byte dizaines = (byte) ((_highScores[idxLevel][idxScore] - 1000 * milliers - 100 * centaines) / 10);
                        byte unites = (byte) ((_highScores[idxLevel][idxScore]) % 10);

                        tmpStore[idxLevel * 20 + idxScore * 4] = milliers;
                        tmpStore[idxLevel * 20 + idxScore * 4 + 1] = centaines;
                        tmpStore[idxLevel * 20 + idxScore * 4 + 2] = dizaines;
                        tmpStore[idxLevel * 20 + idxScore * 4 + 3] = unites;
                    }
                }

                for (byte idxLevel = 0; idxLevel < 5; idxLevel++)
                {
                    for (byte idxName = 0; idxName < 15; idxName++)
                    {
                        tmpStore[100 + idxLevel * 15 + idxName] = _names[idxLevel][idxName];
                    }
                }

                tmpStore[175] = _isMusic;
                tmpStore[176] = _lang;
                
                for(byte i = 0; i < 5; i++)tmpStore[177 + i] = _locked[i];
                rs.setRecord(1, tmpStore, 0, 182);
            }
            
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
        System.gc();
    }
    
    
    /**
     * Advances and draws one race frame according to _gameState. The states are the intro with the
     * start light; play with steering, speed, road progress, spawning and collisions; pause; the
     * end score; and the win picture.
     */
    void Update_Game(Graphics g)
    {
        byte j;
    
        // Key states are aged first, so a key pressed since the last frame reads 1 here and a
        // released key reads -2 or 0.
        keyUpdate();
        
        switch(_gameState)
        {
            // Falls through, so the first intro frame runs right after the reset.
            case G_INIT:
                _gameState = G_INTRO;
                Reset_Data();
                // fall through
            case G_INTRO:
                // The start light drops 10 per frame from -20 to exactly 50. It then bounces 50,
                // 40, 50, 46, 50 in steps of 5 and 2, each phase ending on the exact value it
                // tests for.
                if(_rebound == 0)
                {
                    if(_startY < 50)_startY += 10;
                    if(_startY == 50)_rebound++;
                }
                else if(_rebound == 1)
                {
                    if(_startY > 40)_startY -= 5;
                    if(_startY == 40)_rebound++;
                }
                else if(_rebound == 2)
                {
                    if(_startY < 50)_startY += 5;
                    if(_startY == 50)_rebound++;
                }
                else if(_rebound == 3)
                {
                    if(_startY > 46)_startY -= 2;
                    if(_startY == 46)_rebound++;
                }
                else if(_rebound == 4)
                {
                    if(_startY < 50)_startY += 2;
                    if(_startY == 50)_rebound++;
                }
                else //GO !
                {
                    // After the bounce, 30 frames pass while the lamps step across, and then the
                    // race begins.
                    _cptStart++;
                    if(_cptStart >= 30)
                    {                        
                        _gameState = G_PLAYING;
                    }
                }
                
                Draw_Game(g);
            break;
            
            case G_PLAYING:
                // Either soft key pauses. Consuming both keeps the pause screen from reading the
                // same press as a choice.
                if(_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_SOFT2] > 0)
                {
                    _keyMap[KEY_SOFT1] = -1;
                    _keyMap[KEY_SOFT2] = -1;
                    _gameState = G_PAUSE;                
                    _curs = 0;
                    return;
                }
                
                // STEER
                if(_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0)
                {
                    // _cptTurn builds by one per frame up to ±6 in the held direction, snapping to
                    // 0 first when the direction reverses. With no steering key held it relaxes
                    // toward 0 by one per frame.
                    _dir = DIR_LEFT;
                    if(_cptTurn > 0) _cptTurn = 0;
                    else if(_cptTurn > -6) --_cptTurn;
                }                    
                else if(_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0)
                {
                    _dir = DIR_RIGHT;
                    if(_cptTurn < 0) _cptTurn = 0;
                    else if(_cptTurn < 6) ++_cptTurn;
                }
                else
                {
                    _dir = 0;
                    if(_cptTurn > 0)--_cptTurn;
                    else if(_cptTurn < 0)++_cptTurn;
                }

                // Steering moves 4 per frame, and the curve pushes against its sign. On even
                // frames the push is _curvX; on odd frames it is 2 - _weight. With _curvX = 3 and
                // _weight 1 the push is 3, then 1.
                _roadX += _dir * 4;
                // the curve pushes the kart sideways
                if(_cptMain % 2 == 0)_roadX -= _curvX;
                else
                {
                    if(_curvX > 0) _roadX -= (2 - _weight);
                    else if(_curvX < 0) _roadX += (2 - _weight);
                }
                
                // _roadX is clamped before halving so that _X stays between 16 and 111.
                if (_roadX < LEFT_LIM)_roadX = LEFT_LIM;
                else if (_roadX > RIGHT_LIM)_roadX = RIGHT_LIM;
                _X = X_INIT + (_roadX  >> 1);
                
                // A boost lifts the driver up to 5 rows, to row 119. Afterwards the driver sinks
                // back to Y_INIT one row per frame.
                if(_cptBoost > 0 && _Y > 119) _Y -= 1;
                else if(_cptBoost == 0 && _Y < Y_INIT) _Y += 1;
                
                if(_cptShake > 0) _shakeY = (byte) (1 - _shakeY);
                else _shakeY = 0;
                
                // A boost raises the cap to 140. Afterwards the cap returns to the kart's value,
                // and speed falls toward it by _acc per frame further down.
                if(_cptBoost > 0 ) _speedMax = 140;
                else
                {
                    if (_kart == 0)_speedMax = 100;
                    else if (_kart == 1)_speedMax = 90;
                    else if (_kart == 2)_speedMax = 120;
                }

                // Lean -6..6 is halved into a frame offset of -3..3 from CENTER. The shift rounds
                // down, so _cptTurn = -1 already shows LEFT_1 while +1 stays on CENTER.
                _anim = (byte) (CENTER + (_cptTurn >> 1));

                //SCROLLING
                _scroll -= (_dir << 1);    //instead of _dir multiplied by 2

                if(_level == DESERT)
                {
                    // Each level wraps the backdrop offset within its own range. The desert jumps
                    // by 128, which is the spacing of its two copies.
                    if(_scroll > 0) _scroll = -128;
                    else if(_scroll < -128) _scroll = 0;
                }
                else if (_level == MOUNTAIN || _level == JUNGLE)
                {
                    if (_scroll < -56) _scroll = 28;
                    else if (_scroll > 100) _scroll = 0;
                }
                else if (_level == BEACH)
                {
                    if(_scroll < -68) _scroll = 34;
                    else if(_scroll > 93) _scroll = 0;
                }
                else if (_level == ICE)
                {
                    if (_scroll < -36) _scroll = 18;
                    else if (_scroll > 110) _scroll = 0;
                }
                
                // Stripes move faster the lower they are: 1, 2, 4, 6 or 8 rows plus speed/30 per
                // frame, by depth band. At speed 90 a stripe at row 20 moves 4 + 3 = 7 rows.
                if(_speed > 0)
                {
                    if(_yellow1[0] <= 5) _yellow1[0] += 1 + _speed / 30;
                    else if(_yellow1[0] <= 10) _yellow1[0] += 2 + _speed / 30;
                    else if(_yellow1[0] <= 22) _yellow1[0] += 4 + _speed / 30;
                    else if(_yellow1[0] <= 34) _yellow1[0] += 6 + _speed / 30;
                    else _yellow1[0] += 8 + _speed / 30;
                    
                    if(_yellow2[0] <= 5) _yellow2[0] += 1 + _speed / 30;
                    else if(_yellow2[0] <= 10) _yellow2[0] += 2 + _speed / 30;
                    else if(_yellow2[0] <= 22) _yellow2[0] += 4 + _speed / 30;
                    else if(_yellow2[0] <= 34) _yellow2[0] += 6 + _speed / 30;
                    else _yellow2[0] += 8 + _speed / 30;
                }
                     
                // Segment length grows with depth; a stripe at row 30 is 11 rows long.
                _yellow1[1] = 1 + _yellow1[0] / 3;
                _yellow2[1] = 1 + _yellow2[0] / 3;
                // A stripe past the road's last row plus speed/20 restarts at the horizon. At
                // speed 100 that limit is 42 + 5 = 47.
                if(_yellow1[0] > SCR_H - ROAD_SIZE + (_speed / 20))
                {
                    _yellow1[0] = 0;
                    _yellow1[1] = 1;
                }
                if (_yellow2[0] > SCR_H - ROAD_SIZE + (_speed / 20))
                {
                    _yellow2[0] = 0;
                    _yellow2[1] = 1;
                }

                //CRÉATION DES DÉCORS
                _cptDecor += _speed / 10;
                // At speed 100, _cptDecor gains 10 per frame, so a decor is requested every 8
                // frames. At speed 0 none are requested.
                if(_cptDecor >= 80)
                {
                    New_Object(O_DECOR);
                    _cptDecor = 0;
                }

                // At speed 100 an obstacle or boost is requested every 31 frames (310 > 300).
                // New_Object ignores the request while _obj is still alive.
                _cptObj += _speed / 10;
                if(_cptObj > 300)
                {
                    New_Object(O_OBJ);
                    _cptObj = 0;
                }
                
                // The threshold is in seconds, counted in the once-per-second block below while no
                // sumo is alive.
                if(_cptSumo >= SUMO_TIME[_level])
                {
                    New_Object(O_SUMO);
                    _cptSumo = 0;
                }
               
                // Live objects update first, so the collision checks below see this frame's state.
                if(_obj._state <= O_MOVE) _obj.Update();
                if(_finish._state <= O_MOVE) _finish.Update();
                if (_sumo._state <= O_MOVE) _sumo.Update();

                for(j = 0; j < NB_DECOR; j++)_decor[j].Update();

                // CONTACT AVEC OBSTACLE
                if(_obj._state == O_MOVE)
                {
                    // A hit needs the object's road row within 12 rows above the driver's bottom
                    // edge, and the driver's span _X ± 12 overlapping the object's span from _posX
                    // to _posX plus its width.
                    if((_obj._posY + ROAD_SIZE <= _Y && _obj._posY + ROAD_SIZE >= _Y - 12) && _X + 12 >= _obj._posX && _X - 12 <= _obj._posX + OBJ_WIDTH[_obj._nb])
                    {
                        // object 2 is the boost bonus, the others are obstacles
                        if(_obj._nb != O_BOOST)
                        {
                            // A hole or oil stops the kart, starts a 10-frame shake and vibrates.
                            // A boost pickup adds one stored boost. Either way the object is
                            // removed.
                            _speed = 0;
                            _cptShake = 1;
                            Vibrate(100,1000);
                        }
                        else _boost++;
                        _obj._state = O_DEAD;
                    }    
                }
                
                // CONTACT AVEC SUMO
                if(_sumo._state == O_MOVE)
                {
                    // The sumo contact band spans 15 rows (SUMO_HEIGHT - 17) above the driver's
                    // bottom edge, but only its lower 11 rows have any effect.
                    if ((_sumo._posY + ROAD_SIZE <= _Y && _sumo._posY + ROAD_SIZE >= _Y - (SUMO_HEIGHT - 17)) && _X + 12 >= _sumo._posX && _X - 12 <= _sumo._posX + SUMO_WIDTH)
                    {
                        if (_sumo._posY + ROAD_SIZE >= _Y - 11)
                        {
                            // A sumo 6 to 11 rows up is hit from behind: speed drops 50 and the
                            // sumo is pushed 5 rows away. Within 5 rows it is a side bump: speed
                            // drops 20 and the two move 10 pixels apart. _X is rebuilt from _roadX
                            // next frame, so the kart's shift lasts one frame.
                            if (_sumo._posY + ROAD_SIZE < _Y - 5)
                            {
                                _speed -= 50;
                                if (_speed < 0) _speed = 0;
                                _sumo._posY -= 5;
                            }
                            else
                            {
                                if (_sumo._posX + 10 > _X)
                                {
                                    _speed -= 20;
                                    if (_speed < 0) _speed = 0;
                                    _sumo._posX += 10;
                                    _X -= 10;
                                }
                                else
                                {
                                    _speed -= 20;
                                    if (_speed < 0) _speed = 0;
                                    _sumo._posX -= 10;
                                    _X += 10;
                                }
                            }

                            Vibrate(100, 1000);
                        }
                    }
                }
                
                // CHECK LINE REACHED
                if(_finish._state == O_MOVE)
                {
                    // A lap counts when the finish row reaches the driver's bottom edge. _cptLap
                    // blocks a recount for 20 frames, and the road table restarts from its first
                    // segment.
                    if(_cptLap == 0 && _finish._posY + ROAD_SIZE >= _Y)
                    {
                        _lap++;
                        _cptLap = 1;
                        _cptRoad = 0;
                        _cptRace = 0;
                        _cptBend = 0;
                        
                        // After NB_LAP laps plus the start crossing, the finish sequence begins.
                        if(_lap > NB_LAP)_cptFinish = 1;
                    }
                }
                
                // SPEED UP & SPEED DOWN              
                if(_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
                {
                    // Braking removes 2 * _acc per frame. Pressing 5 with a stored boost starts a
                    // 50-frame boost that adds 2 to _acc, in place of that frame's acceleration.
                    // Otherwise speed rises by _acc while below the cap.
                    _speed -= _acc * 2;
                    if(_speed < 0) _speed = 0;
                }
                else if(_keyMap[KEY_NUM5] > 0 && _boost > 0 && _cptBoost == 0)
                {
                    _boost--;
                    _acc += 2;
                    _cptBoost = 1;
                }
                else if(_speed < _speedMax)_speed += _acc;
                
                
                // Speed above the cap falls by _acc, which also undoes an overshoot from the step
                // above. For kart 2 boosting (acc 3, cap 140), speed goes from 138 to 141 and back
                // to 138 in the same frame.
                if(_speed > _speedMax)_speed -= _acc;
                // CURVE               
                if(_curvX < _curvWanted && _cptMain % 2 == 0)_curvX += 1;
               
                // Curvature changes by one step on even frames, so easing from 0 to 4 takes about
                // 8 frames.
                if(_curvX > _curvWanted && _cptMain % 2 == 0)_curvX -= 1;

                // ROAD
                if(System.currentTimeMillis() - _roadTime >= 1000)
                {
                    // Once per second, road progress grows by speed/10. At a steady 100, level 0's
                    // first bend (at 70) starts on the seventh tick and its finish entry (610) on
                    // the 61st.
                    _cptRace += _speed / 10;
                    _roadTime = System.currentTimeMillis();
                   
                    // next road segment: bend or finish line
                    if(_cptRace >= _race[_level][_cptRoad * 3])
                    {
                        // A new segment is taken only while no finish line is alive. A curvature
                        // of 0 marks the finish entry: it spawns the line without advancing
                        // _cptRoad, so the table waits there until the lap is counted and _cptRoad
                        // returns to 0.
                        if(_finish._state == O_DEAD)
                        {
                            if ( _race[_level][(_cptRoad * 3) + 2] == 0)_finish._state = O_INIT;
                            else
                            {
                                _bendLength = _race[_level][(_cptRoad * 3) + 1];
                                _curvWanted = (byte) _race[_level][(_cptRoad * 3) + 2];
                                _cptBend = 0;
                                _cptRoad++;
                            }
                        }
                    }
                    
                    // Bend length is measured the same way. At speed 100 a 50-long bend ends four
                    // ticks after the tick that started it; _curvWanted then returns to 0 and the
                    // curve eases out.
                    if(_bendLength > 0)
                    {
                        _cptBend += _speed / 10;
                        if(_cptBend >= _bendLength)
                        {
                            _curvWanted = 0;
                            _bendLength = 0;
                        }
                    }
                }

                // Once racing starts, the start light flies up and right, 10 and 8 pixels per
                // frame, until its row is -30 or less.
                if(_startY > -30)
                {
                    _startY -= 10;
                    _startX += 8;
                }
                
                // Race clock: one increment per wall-clock second. While no sumo is alive, the
                // sumo countdown also ticks, with extra ticks at high speed.
                if(System.currentTimeMillis() - _sec >= 1000)
                {
                    _time++;
                    _sec = System.currentTimeMillis();
                    if(_sumo._state == O_DEAD)
                    {
                        _cptSumo++;
                        // rand is 0 to 5. At 100 or more, rand 0 gives an extra tick (1 in 6). At
                        // 120 or more the second test also catches rand 1, so 2 values in 6 give
                        // an extra tick.
                        int rand = Abs(_rand.nextInt() % 6);
                                                
                        if(_speed >= 100 && rand < 1)_cptSumo++;
                        else if(_speed >= 120 && rand < 2)_cptSumo++;
                    }
                }
                 
                if(_cptBoost > 0)
                {
                     _cptBoost++;
                     // The boost lasts 50 frames, after which the extra acceleration is taken
                     // back.
                     if(_cptBoost > 50)
                     {
                         _cptBoost = 0;
                         _acc -= 2;
                     }
                }
                
                if(_cptShake > 0)
                {
                    _cptShake++;
                    if(_cptShake > 10)
                    {
                        _cptShake = 0;
                    }
                }
                
                if(_cptLap > 0)
                {
                    _cptLap++;
                    if(_cptLap > 20) _cptLap = 0;
                }
                
                if(_cptFinish > 0)
                {
                    _cptFinish++;
                    // Fifteen frames after the last lap, first place opens the win picture, which
                    // is loaded only now. Any other place goes straight to the score screen with
                    // 1000 minus race seconds, not below 0; a 230-second race scores 770.
                    if(_cptFinish > 15)
                    {
                        if(_position == 0)
                        {
                            _gameState = G_WIN;
                            _img[WIN] = new Image2("/gfx/girls_racing_win.png", 1, 1, true);
                        }
                        else
                        {
                            _gameState = G_END;
                            _score = 1000 - _time;
                            if(_score < 0)_score = 0;                            
                            _tmpScore = 0;
                        }
                    }
                }
            Draw_Game(g);
            break;
            
            case G_PAUSE:
                // Pause box: a heading and two choices, resume (_curs 0) and back to the menu
                // (_curs 1).
                g.setColor(0xFF70BC85);
                g.fillRect(30, 53, 118,98);
                
                g.setColor(0xFFFFFFFF);
                g.fillRect(35, 58, 108,88);
                
                mu.print(g,65,73,20,Graphics.LEFT);     
                mu.print(g,65,98,21,Graphics.LEFT);     
                mu.print(g,65,118,22,Graphics.LEFT);
             
                if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0 || _keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
                {

                    Reset_Direction_Keys();
                    // Up or down toggles between the two choices. Reset_Direction_Keys limits this
                    // to one step per press.
                    _curs = (byte) (1 - _curs);
                }

                // Cursor animation: 4 frames, each shown for 2 frames while _cptCurs runs from 0
                // to 7.
                _img[CURSOR].drawFrame(g, 36, 57 + (20 * _curs) + 38, _cptCurs / 2,Graphics.TOP | Graphics.LEFT);
                _cptCurs++;
                if(_cptCurs > 7)_cptCurs = 0;   
                
                if(_keyMap[KEY_OK] > 0 || _keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_NUM5] > 0)
                {
                    _keyMap[KEY_OK] = -1;
                    _keyMap[KEY_SOFT1] = -1;
                    _keyMap[KEY_NUM5] = -1;

                    // Choice 0 resumes. Choice 1 leaves through S_LOAD_MENU with _enterScore still
                    // false, so no score is recorded.
                    if(_curs == 0)_gameState = G_PLAYING;
                    else
                    {
                        _mainState = S_LOAD_MENU;
                        _cptLoad = 0;
                    }
                }
                
            break;
               
            case G_END:
                g.setColor(0xFF70BC85);
                g.fillRect(35, 48, 108,108);
                g.setColor(0xFFFFFFFF);
                g.fillRect(40, 53, 98,98);

                mu.print(g,25,63,40,2);
                
                Draw_Time(g, _time,80,78);
                
                mu.print(g,25,103,24,2);
                mu.print(g,80,118, Integer.toString(_tmpScore));
                
                // The shown score counts up by 20 per frame until it equals _score, and only then
                // does a key leave the screen.
                if(_tmpScore <= _score - 20)_tmpScore += 20;
                else _tmpScore = _score;

                if(_tmpScore == _score && (_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_OK] > 0 || _keyMap[KEY_NUM5] > 0))
                {
                    _keyMap[KEY_SOFT1] = -1;
                    _keyMap[KEY_OK] = -1;
                    _keyMap[KEY_NUM5] = -1;
                    
                    _mainState = S_LOAD_MENU;
                    _cptLoad = 0;
                    
                    for(byte i = 0; i < 5; i++)
                    {
                        // A score strictly above any of the level's five entries opens name entry
                        // once the menu images are loaded. The table is ascending, so this means
                        // above the lowest entry.
                        if (_score > _highScores[_level][i])
                        {
                            _enterScore = true;
                            break;
                        }
                    }
                }
            break;
            
            case G_WIN:
                _img[WIN].draw(g,25,  38,Graphics.TOP | Graphics.LEFT);
                if(_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_OK] > 0 || _keyMap[KEY_NUM5] > 0)
                {
                    _keyMap[KEY_SOFT1] = -1;
                    _keyMap[KEY_OK] = -1; 
                    _keyMap[KEY_NUM5] = -1;
                    _gameState = G_END;
                    _score = 1000 - _time;
                    if(_score < 0) _score = 0;                  
                    _tmpScore = 0;
                    
                    // Winning unlocks the next level id. JUNGLE, the last, unlocks nothing.
                    if(_level < JUNGLE)_locked[_level + 1] = 0;
                }
            break;
        }
    }
    
    /**
     * Runs one menu frame. It reads OK and back once, draws the menu backdrop, then handles the
     * screen named by _menuState, which can move to another screen, to S_LOAD_GAME or to S_EXIT.
     */
    void Update_Menu(Graphics g)
    {
        byte j;
        keyUpdate();  
        
        _ok = false;
        _back = false;
        
        // OK, soft key 1 and 5 all act as confirm, and soft key 2 acts as back. Both are consumed
        // here, so each press acts once.
        if(_keyMap[KEY_SOFT1] > 0 || _keyMap[KEY_OK] > 0 || _keyMap[KEY_NUM5] > 0) 
        {
            _keyMap[KEY_SOFT1] = -1;
            _keyMap[KEY_OK] = -1;
            _keyMap[KEY_NUM5] = -1;
            _ok = true;
        }
        else if(_keyMap[KEY_SOFT2] > 0)
        {
            _keyMap[KEY_SOFT2] = -1;
            _back = true;
        }
        
        _img[MENU].draw(g, 25,  38,Graphics.TOP | Graphics.LEFT);

        switch (_menuState)
        {
            case M_MAIN:
                if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0)
                {
                    _keyMap[KEY_UP] = -1;
                    _keyMap[KEY_NUM2] = -1;
                    --_curs;
                    // Six entries, wrapping over 0..5: play, help, options, scores, credits and
                    // exit, handled below.
                    if(_curs < 0)_curs = 5;
                }
                else if(_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
                {
                    _keyMap[KEY_DOWN] = -1;
                    _keyMap[KEY_NUM8] = -1;
                    _curs++;
                    if(_curs > 5)_curs = 0;
                }
                
                // Entry labels are printed by index j at 13-pixel spacing, matching the cursor
                // rows.
                for(j = 0; j < 6; j++) mu.print(g,51, 45 + (j * 13) + 38, j,Graphics.TOP | Graphics.LEFT);
                   
                switch(_curs)
                {
                    //PLAY
                    case 0:
                        if(_ok)
                        {
                            _menuState = M_CHOOSE_RACE;
                            // Play opens level select at level 0 with the carousel at rest.
                            _level = 0;
                            _levelMove = false;
                            _levelX = LEVEL_X_INIT;
                        }
                    break;
                    //HELP
                    case 1:
                        if(_ok)
                        {
                            _menuState = M_HELP;
                            _help = 0;
                        }        
                        break;
                    //OPTIONS
                    case 2:
                        if(_ok)
                        {
                            _menuState = M_OPTIONS;
                            _curs = 0;
                        } 
                    break;
                    //HIGHSCORES
                    case 3:
                        if(_ok)
                        {
                            _menuState = M_SCORES;
                            _levelScore = 0;
                        }    
                    break;
                     //CREDITS
                    case 4:
                        if(_ok)
                        {
                            _menuState = M_CREDITS;                            
                        } 
                    break;
                    //EXIT
                    case 5:
                        if(_ok)   
                        {
                            _mainState = S_EXIT;                            
                        }
                    break;
                }
                
                g.setClip(25, 0,SCR_W,SCR_H);                
                _img[CURSOR].drawFrame(g, 25, 42 + (_curs * 13) + 38, _cptCurs / 2,Graphics.TOP | Graphics.LEFT);
                _cptCurs++;
                if(_cptCurs > 7)_cptCurs = 0;
            break;
            
            case M_HELP:
                // The back label is placed per language using BACK_X.
                mu.print(g,BACK_X[_lang] + 25,BACK_Y + 38, 6);
                // Help has two pages: three lines on page 0, then a heading and four lines on page
                // 1. OK moves to page 1, then returns to the main menu.
                if(_help == 0)for(j = 0; j < 3; j++) mu.print(g,25, (j * 20) + 50 + 38, 43 + j,2);
                else
                {
                    mu.print(g,25, 78,46,2);
                
                    for(j = 0; j < 4; j++) mu.print(g,25, (j * 13) + 60 + 38, 47 + j,2);
                }
                
                if(_back)
                {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
                else if(_ok)
                {
                    if(_help < 1)_help++;
                    else
                    {
                        _menuState = M_MAIN;
                        _curs = 0;
                    }
                }
            break;
                
            case M_OPTIONS:           
                // The options screen has a single entry, and OK opens the language chooser.
                mu.print(g,BACK_X[_lang] + 25,BACK_Y + 38, 6); 
                
                mu.print(g,53, 108, 41,Graphics.TOP | Graphics.LEFT);
                    
                g.setClip(25, 0,SCR_W,SCR_H);
                
                _img[CURSOR].drawFrame(g, 26, 104, _cptCurs / 2,Graphics.TOP | Graphics.LEFT);
                
                _cptCurs++;
                if(_cptCurs > 7)_cptCurs = 0;
                
                if(_ok)
                {
                    _menuState = M_CHOOSE_LANG;
                }
                else if(_back)
                {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
                    
            break;
            
            case M_SCORES:
                mu.print(g,BACK_X[_lang] + 25,BACK_Y + 38, 6);
                
                // Shows the level heading, then the five scores from index 0 at the bottom upward.
                // Each name's three letters are drawn as font frames (letter minus 'a'). OK cycles
                // through the five levels.
                mu.print(g,25,73, 30 + _levelScore,2);
                for(byte i = 0; i < 5; i++) mu.printValue(g,90,100 - 12 * i + 38, _highScores[_levelScore][i]);                
                for(byte i = 0; i < 5; i++)_img[FONT_1].drawFrame(g,35, 100 - (12 * i) + 38, _names[_levelScore][0 + i * 3] - 'a');
                for(byte i = 0; i < 5; i++)_img[FONT_1].drawFrame(g,45, 100 - (12 * i) + 38, _names[_levelScore][1 + i * 3] - 'a');
                for(byte i = 0; i < 5; i++)_img[FONT_1].drawFrame(g,55, 100 - (12 * i) + 38, _names[_levelScore][2 + i * 3] - 'a');
                if(_ok)
                {
                    _levelScore++;
                    if(_levelScore > 4) _levelScore = 0;
                }
                else if(_back)
                {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
            break;
                
            case M_ENTER_SCORE:
                // _cptLetter drives the blink of the letter being edited, which is drawn while
                // _cptLetter % 10 is below 5.
                _cptLetter++;
                
                mu.print(g,25, 93,25, 2);
                
                //DOWN
                if (_keyMap[KEY_NUM8] > 0 || _keyMap[KEY_DOWN] > 0)
                {
                    _keyMap[KEY_NUM8] = -1;
                    _keyMap[KEY_DOWN] = -1;
                    // Down and up step the letter through 0..25 with wrap-around; 'z' - 'a' is 25.
                    _tmpLetter[_nbLetter]++;                    
                    if(_tmpLetter[_nbLetter] > 'z' - 'a') _tmpLetter[_nbLetter] = 0;
                }
                //UP
                else if(_keyMap[KEY_NUM2] > 0 || _keyMap[KEY_UP] > 0)
                {
                    _keyMap[KEY_NUM2] = -1;
                    _keyMap[KEY_UP] = -1;
                    _tmpLetter[_nbLetter]--;
                    if (_tmpLetter[_nbLetter] < 0)_tmpLetter[_nbLetter] = 'z' - 'a';
                }
                else if(_ok)
                {
                    _ok = false;
                    // OK on the third letter stores the entry. On an earlier letter it moves on to
                    // the next one.
                    if(_nbLetter >= 2)
                    {
                        //Check where reorganisation begins
                        byte lastPos = 0;
                        // lastPos becomes the highest index whose score does not exceed _score.
                        // Entries below it shift down one place, which drops index 0, and the new
                        // entry takes lastPos. With 50, 100, 150, 200, 250 and a score of 120,
                        // lastPos is 1 and the table becomes 100, 120, 150, 200, 250.
                        for(byte i = 0; i < 5; i++)
                        {                         
                            if(_score >= _highScores[_levelScore][i]) lastPos = i;
                        }
                        
                        // Change name and score tables
                        if (lastPos > 0)
                        {
                            for (byte i = 0; i < lastPos; i++)
                            {
                                _highScores[_levelScore][i] = _highScores[_levelScore][i + 1];

                                _names[_levelScore][i * 3] = _names[_levelScore][i * 3 + 3];
                                _names[_levelScore][i * 3 + 1] = _names[_levelScore][i * 3 + 4];
                                _names[_levelScore][i * 3 + 2] = _names[_levelScore][i * 3 + 5];
                            }
                        }
                        
                        //Add new letters and score
                        _highScores[_levelScore][lastPos] = _score;
                        // Letters are stored as character codes, the same form as the "zzz"
                        // defaults.
                        _names[_levelScore][lastPos * 3] = (byte) ('a' + _tmpLetter[0]);
                        _names[_levelScore][lastPos * 3 + 1] = (byte) ('a' + _tmpLetter[1]);
                        _names[_levelScore][lastPos * 3 + 2] = (byte) ('a' + _tmpLetter[2]);

                        _menuState = M_SCORES;
                        
                        // The new table is saved at once and shown on the scores screen, which is
                        // already on this level.
                        Save_Records();

                    }                    
                    else _nbLetter++;
                }
                
                if(_nbLetter == 0)
                {
                    if(_cptLetter % 10 < 5)_img[FONT_1].drawFrame(g,75,  118, _tmpLetter[0]);
                }
                else if(_nbLetter == 1)
                {
                    _img[FONT_1].drawFrame(g,75, 118, _tmpLetter[0]);
                    if(_cptLetter % 10 < 5)_img[FONT_1].drawFrame(g,75 + 12, 118, _tmpLetter[1]);
                }
                else
                {
                    _img[FONT_1].drawFrame(g,75, 118, _tmpLetter[0]);
                    _img[FONT_1].drawFrame(g,75 + 12, 118, _tmpLetter[1]);
                    if(_cptLetter % 10 < 5)_img[FONT_1].drawFrame(g,75 + 24, 118, _tmpLetter[2]);
                }
                
                _cptLetter++;
                
            break;
            
            case M_CHOOSE_RACE:             //level selection            
                // Level select shows banner frame 4 - _level, the level name, the arrows and a
                // locked or ready line. Left and right start a carousel slide that changes _level.
                _img[BANDEAU].drawFrame(g,25,  140,4 - _level,Graphics.TOP | Graphics.LEFT);
                mu.print(g,25,  83, 30 + _level, 2);
                
                Draw_Arrows(g);
                
                if(_locked[_level] == 1) mu.print(g,25,  108, 42, 2);
                else mu.print(g,25,  108, 51, 2);
                
                // A new slide starts only when none is running, and _menuDir stays set until the
                // slide ends.
                if(!_levelMove && (_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0))
                {
                    _levelMove = true;
                    _menuDir = DIR_LEFT;
                    _cptArrowLeft = 1;
                }
                else if(!_levelMove && (_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0))
                {
                    _levelMove = true;
                    _menuDir = DIR_RIGHT;
                    _cptArrowRight = 1;
                }
                else if(_levelMove == false) _menuDir = 0;
    
                // Direction keys are released every frame, so holding a key does not queue a
                // second slide.
                Reset_Direction_Keys();
                
                //CHANGE LEVEL
                if(_menuDir == DIR_LEFT)
                {
                    // _levelX moves 20 per frame from 17. Going left it passes -103, wraps to 97
                    // with _level decreased, and stops back at 17 after 11 frames. Going right
                    // mirrors this. _level wraps within 0..4.
                    _levelX -= 20;
                    if(_levelX < -103)
                    {
                        _levelX = 97;
                        _level--;
                        if(_level < 0) _level = 4;
                    }
                    
                    if(_levelX == LEVEL_X_INIT)_levelMove = false;
                }
                else if(_menuDir == DIR_RIGHT)
                {
                    _levelX += 20;
                    if(_levelX > 97)
                    {
                        _levelX = -103;
                        _level++;
                        if(_level > 4) _level = 0;
                    }

                    if(_levelX == LEVEL_X_INIT)_levelMove = false;
                }
                
                // OK is accepted only on an unlocked level.
                if(_ok && _locked[_level] == 0)
                {
                    _menuState = M_CHOOSE_KART;
                    _kartMove = false;
                    _kartX = KART_X_INIT;
                }
                
                if(_back)
                {
                    _menuState = M_MAIN;
                }
            break;
            
            case M_CHOOSE_KART:
             
                // Kart select slides the kart image with _kartX and draws three rows of five empty
                // stars, over which filled stars from SPEED, ACC and WEIGHT are drawn.
                _img[KARTS].drawFrame(g,_kartX + 25,  88,_kart,Graphics.TOP | Graphics.LEFT);
                
                
                Draw_Arrows(g);
                
                for(byte i = 0; i < 3; i++)
                {
                    mu.print(g,26,  92 + (i * 12) + 38,35 + i,Graphics.TOP | Graphics.LEFT);
                    for(j = 0; j < 5; j++) _img[STARS].drawFrame(g,103 + (10 * j), 93 + (12 * i) + 38, 1,Graphics.TOP | Graphics.LEFT);
                }
                
                for(j = 0; j < SPEED[_kart]; j++)_img[STARS].drawFrame(g,103 + (10 * j), 131, 0,Graphics.TOP | Graphics.LEFT);                    
                for(j = 0; j < ACC[_kart]; j++)_img[STARS].drawFrame(g,103 + (10 * j), 143, 0,Graphics.TOP | Graphics.LEFT);
                for(j = 0; j < WEIGHT[_kart]; j++)_img[STARS].drawFrame(g,103 + (10 * j), 155, 0,Graphics.TOP | Graphics.LEFT);
                
                if(!_kartMove && (_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0))
                {
                    _kartMove = true;
                    _menuDir = DIR_LEFT;
                    _cptArrowLeft = 1;
                }
                else if(!_kartMove && (_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0))
                {
                    _kartMove = true;
                    _menuDir = DIR_RIGHT;
                    _cptArrowRight = 1;
                }
                else if(_kartMove == false) _menuDir = 0;
                    
                
                //CHANGE KART ?
                if(_menuDir == DIR_LEFT)
                {
                    // Same slide scheme as level select, over karts 0..2. Going left: 45 down to
                    // -55, wrap to 145 with _kart decreased, back at 45 after 11 frames. Going
                    // right: up to 185, wrap to -55, back at 45 after 13 frames.
                    _kartX -= 20;
                    if(_kartX < -55)
                    {
                        _kartX = 145;
                        _kart--;
                        if(_kart < 0)_kart = 2;
                    }
                    
                    if(_kartX == KART_X_INIT)_kartMove = false;
                }
                else if(_menuDir == DIR_RIGHT)
                {
                    _kartX += 20;
                    if(_kartX > 185)
                    {
                        _kartX = -55;
                        _kart++;
                        if(_kart > 2)_kart = 0;
                    }

                    if(_kartX == KART_X_INIT)_kartMove = false;
                }

                // OK leaves the menu for S_LOAD_GAME with the selected _level and _kart.
                if(_ok)
                {
                    _mainState = S_LOAD_GAME;
                    _cptLoad = 0;
                }
                
                if(_back)
                {
                    _menuState = M_CHOOSE_RACE;
                    _levelMove = false;
                    _levelX = LEVEL_X_INIT;
                 }
            break;
                
            case M_CHOOSE_LANG:            
                // Six languages in a grid of 3 rows and 2 columns, with i / 3 as the column and i
                // % 3 as the row. Up and down step by 1, left and right by 3, all wrapping within
                // 0..5.
                if(_keyMap[KEY_UP] > 0 || _keyMap[KEY_NUM2] > 0)
                {
                    _keyMap[KEY_UP] = -1;
                    _keyMap[KEY_NUM2] = -1;
                    
                    _lang--;
                    if(_lang < 0)_lang = 5;
                    
                }
                else if(_keyMap[KEY_DOWN] > 0 || _keyMap[KEY_NUM8] > 0)
                {
                    _keyMap[KEY_DOWN] = -1;
                    _keyMap[KEY_NUM8] = -1;                   
                    
                    _lang++;
                    if(_lang > 5)_lang = 0;                        
                }
                else if(_keyMap[KEY_RIGHT] > 0 || _keyMap[KEY_NUM6] > 0)
                {
                    _keyMap[KEY_RIGHT] = -1;
                    _keyMap[KEY_NUM6] = -1;   
                    
                    _lang += 3;
                    if(_lang > 5)_lang -= 6;                                          
                }
                else if(_keyMap[KEY_LEFT] > 0 || _keyMap[KEY_NUM4] > 0)
                {
                    _keyMap[KEY_LEFT] = -1;
                    _keyMap[KEY_NUM4] = -1;   
                    
                    _lang -= 3;
                    if(_lang < 0)_lang += 6;
                }
                
                Reset_Direction_Keys();    
                
                for(byte i = 0; i < 6; i++)
                {
                    // Frame 2i is the highlighted flag and frame 2i+1 the plain one.
                    if(_lang == i)_img[FLAGS].drawFrame(g,55 + (i / 3 * 60), 88 + (i % 3 * 30), i * 2,Graphics.TOP | Graphics.LEFT);
                    else _img[FLAGS].drawFrame(g,55 + (i / 3 * 60), 88 + (i % 3 * 30), 1 + i * 2,Graphics.TOP | Graphics.LEFT);
                }
                
                g.setClip(25, 38,SCR_W,SCR_H);
                _img[CURSOR].drawFrame(g, (_lang / 3 * 60) + 25, 86 + (_lang % 3 * 30), _cptCurs / 2,Graphics.TOP | Graphics.LEFT);
                _cptCurs++;
                if(_cptCurs > 7)_cptCurs = 0;
                
                // A null mu means the chooser was opened from startup before mu existed, so the
                // player goes on to the main menu. Otherwise it was reached from options and
                // returns there. In both cases mu is rebuilt with the chosen _lang.
                if(_ok || _back)
                {
                    if(mu != null)
                    {
                        mu = null;
                        _menuState = M_OPTIONS;
                    }
                    else _menuState = M_MAIN;
                    
                    mu = new MultiOutPut(SCR_W, SCR_H, 1, -1, _lang);
                }
            break;
                
            case M_CREDITS:
            
                // Nine credit lines, printed with ids 11 to 19.
                for(byte i = 0; i < 9; i++)mu.print(g,25, 15 + (i * 12) + 38, 11 + i,2);
            
                if(_ok || _back)
                {
                    _menuState = M_MAIN;
                    _curs = 0;
                }
            break;
        }        
    }
    
    /**
     * Vibrates for duration milliseconds when _isVibro is 0. interval is not read.
     */
    void Vibrate(int duration, int interval)
    {
        if(_isVibro == 0)
        {
            Display.getDisplay(midlet).vibrate(duration);
        }
    }
    
    /**
     * Called by the platform when the canvas leaves the screen. It saves the record, releases
     * resources, then calls midlet.destroyApp(false).
     */
    protected  void hideNotify ()
    {
        Save_Records();
        
        GameExit();
        
        System.gc();
        
        midlet.destroyApp(false);
    }
    
    /**
     * Marks a key as held (1) in _keyMap. Negative codes are handled as the direction, select and
     * soft keys, and characters as keypad keys. Other codes are ignored.
     */
    protected  void keyPressed(int keyCode)
    {
        switch(keyCode)
        {
            case -1: _keyMap[KEY_UP]  = 1; break;
            
            case -5: _keyMap[KEY_OK] = 1; break;
            case -3: _keyMap[KEY_LEFT] = 1; break;
            case -4: _keyMap[KEY_RIGHT] = 1; break;
            case -2: _keyMap[KEY_DOWN] = 1; break;
            case -6: _keyMap[KEY_SOFT1] = 1; break;
            
            // Both -7 and -8 act as the second soft key.
            case -7: _keyMap[KEY_SOFT2] = 1; break;
            case -8: _keyMap[KEY_SOFT2] = 1; break;
            
            case '2': _keyMap[KEY_NUM2] = 1; break;
            case '8': _keyMap[KEY_NUM8] = 1; break;
            case '4': _keyMap[KEY_NUM4] = 1; break;
            case '6': _keyMap[KEY_NUM6] = 1; break;
            case '5': _keyMap[KEY_NUM5]  = 1; break;
            case '#': _keyMap[KEY_POUND]  = 1; break;
            
            case '1': _keyMap[KEY_NUM1]  = 1; break;
            case '3': _keyMap[KEY_NUM3]  = 1; break;
            case '7': _keyMap[KEY_NUM7]  = 1; break;
            case '9': _keyMap[KEY_NUM9]  = 1; break;
            case '0': _keyMap[KEY_NUM0]  = 1; break;
            
            
            case '*': _keyMap[KEY_STAR]  = 1; break;
            
        }
    }
    
    /**
     * Marks a key as released (-1). keyUpdate then ages it to -2 and then to 0.
     */
    protected  void keyReleased(int keyCode)
    {
        switch(keyCode)
        {
            case -1:    _keyMap[KEY_UP]  = -1; break;
            case -5:    _keyMap[KEY_OK] = -1; break;
            case -3:    _keyMap[KEY_LEFT] = -1; break;
            case -4:    _keyMap[KEY_RIGHT] = -1; break;
            case -2:    _keyMap[KEY_DOWN] = -1; break;
            
            case -6:    _keyMap[KEY_SOFT1] = -1; break;
            case -7:    _keyMap[KEY_SOFT2] = -1; break;
            case -8:    _keyMap[KEY_SOFT2] = -1; break;
            
            case '2':    _keyMap[KEY_NUM2] = -1; break;
            case '8':    _keyMap[KEY_NUM8] = -1; break;
            case '4':    _keyMap[KEY_NUM4] = -1; break;
            case '6':    _keyMap[KEY_NUM6] = -1; break;
            case '5':    _keyMap[KEY_NUM5]  = -1; break;
            case '#':    _keyMap[KEY_POUND]  = -1; break;
            
            case '1':    _keyMap[KEY_NUM1]  = -1; break;
            case '3':    _keyMap[KEY_NUM3]  = -1; break;
            case '7':    _keyMap[KEY_NUM7]  = -1; break;
            case '9':    _keyMap[KEY_NUM9]  = -1; break;
            case '0':    _keyMap[KEY_NUM0]  = -1; break;
            
            case '*':    _keyMap[KEY_STAR]  = -1; break;
        }
    }
    
    /**
     * Ages key states once per frame: held keys count up to 20, -1 becomes -2 and -2 becomes 0.
     * Readers testing for > 0 see a press until release or until they write -1.
     */
    void keyUpdate()
    {
        byte i = 0;
        for(i = 0; i <= NB_KEY - 1; i++)
        {
            if(_keyMap[i] > 0 && _keyMap[i] < 20)_keyMap[i]++;
            else if(_keyMap[i] == -1) _keyMap[i] = -2;
            else if(_keyMap[i] == -2)_keyMap[i] = 0;
        }
    } 

    /**
     * Draws one frame for the current _mainState, covers the border outside the playfield in
     * black, then sleeps so the frame takes at least 40 ms.
     */
    public void paint(Graphics g)
    {
        if (_paint)return;
        _paint = true;

        switch (_mainState)
        {
            case S_INTRO:
                g.setClip(25, 38, SCR_W, SCR_H);
                g.setColor(0xFFFFFFFF);
                // Fills the whole 176 by 220 screen with white, but the clip set just before
                // limits the fill to the playfield.
                g.fillRect(0, 0, 176, 220);

                if (_media == null)
                {
                    _media = new Image2("/gfx/mediaplazza.png", 1, 1, true);
                }
                
                // The splash image shows for 2 seconds from _begin, centred in the playfield.
                if (System.currentTimeMillis() - _begin < 2000)
                {
                    _media.draw(g, ((SCR_W - _media.imageWidth) >> 1) + 25, ((SCR_H - _media.imageHeight) >> 1) + 38);
                }
                else
                {
                    _mainState = S_LOAD_BEGIN;
                    _cptLoad = 0;
                }
                break;
            
            // Three passes: load and draw the title picture, then wait one second, then swap in
            // the menu images.
            case S_LOAD_BEGIN:
                if (_cptLoad == 0)
                {
                    _cptLoad = 1;
                    _media = null;

                    _img[INTRO] = new Image2("/gfx/introscreen.png", 1, 1, true);

                    _img[BACK] = new Image2("/gfx/cadre.png", 1, 1, true);
                    System.gc();

                    _img[INTRO].draw(g, 25, 38, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if (_cptLoad == 1)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception ex)
                        {

                        }
                        _cptLoad = 2;
                    }
                    else
                    {
                        _img[INTRO] = null;        
                        
                        _img[FONT_1] = new Image2("/gfx/RegularFont1.png", 13, 6, true);
                        
                        _img[MENU] = new Image2("/gfx/menu_screen.png", 1, 1, true);

                        _img[CURSOR] = new Image2("/gfx/curseur_menu.png", 4, 1, true);
                        
                        _img[ARROW] = new Image2("/gfx/fleche.png", 4, 1, true);
                        
                        _img[BANDEAU] = new Image2("/gfx/bandeau_set.png", 1, 5, true);
                        
                        _img[STARS] = new Image2("/gfx/stars.png", 2, 1, true);
                        
                        _img[KARTS] = new Image2("/gfx/karts.png", 3, 1, true);
                        
                        _img[FLAGS] = new Image2("/gfx/flags.png", 2, 6, true);

                        _mainState = S_MENU;

                        // With no saved language (_lang -1), the menu opens on the language
                        // chooser with language 0 highlighted and mu still null. Otherwise mu is
                        // built for the saved language.
                        if (_lang == -1)
                        {
                            _lang = 0;
                            _menuState = M_CHOOSE_LANG;
                        }
                        else
                        {
                            _menuState = M_MAIN;
                            mu = new MultiOutPut(SCR_W, SCR_H, 1, -1, _lang);
                            Abs(_rand.nextInt() % 5);                           
                        }
                        System.gc();
                    }
                }
                break;
            
            // The first pass only collects garbage, so the loading panel gets painted. The second
            // frees the menu images, loads the race sheets for the chosen kart and level, then
            // enters G_INIT.
            case S_LOAD_GAME:
                if(_cptLoad == 0)
                {
                    System.gc();
                    _cptLoad = 1;
                }
                else
                {
                    _img[MENU] = null;
                    _img[FLAGS] = null;
                    
                    _img[ARROW]= null;
                    _img[BANDEAU]= null;
                    _img[STARS] = null;
                    _img[KARTS] = null;
                    System.gc();                    
                    
                    _img[START] = new Image2("/gfx/interface_feu.png", 1, 1, true);
                    _img[START_FIRE] = new Image2("/gfx/interface_feu_02.png", 1, 2, true);

                    _img[HOLE] = new Image2("/gfx/obstacle_a.png", 1, 5, true);

                    _img[OIL] = new Image2("/gfx/obstacle_b.png", 1, 5, true);

                    _img[BOOST] = new Image2("/gfx/bonus.png", 1, 5, true);

                    _img[POSITION] = new Image2("/gfx/interface_position.png", 8, 1, true);
                    
                    _img[SMOKE] = new Image2("/gfx/prout.png", 3, 1, true);

                    _img[SUMO] = new Image2("/gfx/sumo_01.png", 1, 5, true);
                    
                    _img[ROAD_L3] = new Image2("/gfx/road_-3.png", 1, 1, true);
                    
                    _img[ROAD_L2] = new Image2("/gfx/road_-2.png", 1, 1, true);
                    
                    _img[ROAD_L1] = new Image2("/gfx/road_-1.png", 1, 1, true);
                    
                    _img[ROAD_C] = new Image2("/gfx/road_0.png", 1, 1, true);
                    
                    _img[ROAD_R1] = new Image2("/gfx/road_1.png", 1, 1, true);
                    
                    _img[ROAD_R2] = new Image2("/gfx/road_2.png", 1, 1, true);
                    
                    _img[ROAD_R3] = new Image2("/gfx/road_3.png", 1, 1, true);
        
                    // The driver sheet has seven lean frames, LEFT_3 to RIGHT_3.
                    if (_kart == 0)_img[DRIVER] = new Image2("/gfx/player_A.png", 7, 1, true);                                  
                    if (_kart == 1)_img[DRIVER] = new Image2("/gfx/player_B.png", 7, 1, true);
                    if (_kart == 2)_img[DRIVER] = new Image2("/gfx/player_C.png", 7, 1, true);
    
                    // TILESET          
                    switch (_level)
                    {
                        case BEACH:
                            _img[SKY] = new Image2("/gfx/sky_blue.png", 1, 1, true);
                            _img[DECOR_1] = new Image2("/gfx/element_B_01.png", 1, 5, true);
                            _img[BG_1] = new Image2("/gfx/BG_B_01.png", 1, 2, true);
                            break;

                        case DESERT:
                            _img[SKY] = new Image2("/gfx/sky_yellow.png", 1, 1, true);
                            _img[DECOR_1] = new Image2("/gfx/element_D_01.png", 1, 5, true);
                            _img[BG_1] = new Image2("/gfx/BG_D_01.png", 1, 1, true);
                            break;

                        case ICE:
                            _img[SKY] = new Image2("/gfx/sky_blue.png", 1, 1, true);
                            _img[BG_1] = new Image2("/gfx/BG_C_02.png", 1, 1, true);
                            _img[DECOR_1] = new Image2("/gfx/element_C_01.png", 1, 5, true);
                            break;

                        case JUNGLE:
                            _img[SKY] = new Image2("/gfx/sky_blue.png", 1, 1, true);_img[DECOR_1] = new Image2("/gfx/element_E_01.png", 1, 5, true);
                            _img[BG_1] = new Image2("/gfx/BG_E_03.png", 1, 1, true);
                            break;

                        case MOUNTAIN:
                            _img[SKY] = new Image2("/gfx/sky_blue.png", 1, 1, true);
                            _img[DECOR_1] = new Image2("/gfx/element_A_01.png", 1, 5, true);
                            _img[BG_1] = new Image2("/gfx/BG_A_01.png", 1, 1, true);
                            break;

                    }

                    _mainState = S_GAME;
                    _gameState = G_INIT;
                    System.gc();
                }
                // Loading panel, drawn on both passes.
                g.setClip(25, 38, SCR_W, SCR_H);
                g.setColor(0xFF70BC85);
                g.fillRect(25, 38, SCR_W,SCR_H);
                g.setColor(0xFFFFFFFF);
                g.fillRect(30, 43,118,118);

                mu.print(g,25, 98, 26,2);
                                
                break;
            
            // Reverse of S_LOAD_GAME: one frame shows the panel, then the race images are dropped
            // and the menu images reloaded.
            case S_LOAD_MENU:
                if (_cptLoad == 0)_cptLoad++;
                else
                {
                    _img[START] = null;
                    _img[START_FIRE] = null;
                    _img[HOLE] = null;
                    _img[OIL] = null;
                    _img[BOOST] = null;
                    _img[POSITION] = null;
                    _img[SKY] = null;
                    _img[BG_1] = null;
                    _img[SUMO] = null;
                    _img[DECOR_1] = null;
                    
                    _img[ROAD_C] = null;
                    _img[ROAD_L1] = null;
                    _img[ROAD_L2] = null;
                    _img[ROAD_L3] = null;
                    _img[ROAD_R1] = null;
                    _img[ROAD_R2] = null;
                    _img[ROAD_R3] = null;
                    
                    System.gc();

                    _img[MENU] = new Image2("/gfx/menu_screen.png", 1, 1, true);
                    _img[ARROW] = new Image2("/gfx/fleche.png", 4, 1, true);
                    _img[BANDEAU] = new Image2("/gfx/bandeau_set.png", 1, 5, true);
                    _img[STARS] = new Image2("/gfx/stars.png", 2, 1, true);
                    _img[KARTS] = new Image2("/gfx/karts.png", 3, 1, true);
                    _img[FLAGS] = new Image2("/gfx/flags.png", 2, 6, true);

                    System.gc();

                    _mainState = S_MENU;
                                        
                    // A qualifying score leads to name entry for the level just raced.
                    if(_enterScore)
                    {
                        _menuState = M_ENTER_SCORE;
                        _levelScore = _level;
                        _nbLetter = 0;
                        _cptLetter = 0;
                        for(byte j = 0; j < 3; j++) _tmpLetter[j] = 0;
                    }
                    else
                    {
                        _menuState = M_MAIN;                    
                    }
                    
                    _curs = 0;
                }
                g.setClip(25, 38, SCR_W, SCR_H);
                g.setColor(0xFF70BC85);
                g.fillRect(25, 38, SCR_W,SCR_H);
                
                g.setColor(0xFFFFFFFF);
                g.fillRect(30, 43,118,118);               

                mu.print(g,25, 98, 26,2);
            break;
            
            case S_MENU:
                Update_Menu(g);
            break;
            
            case S_GAME:
                Update_Game(g);
            break;
            
        }

        
        //CACHES NOIRS DU JEU
        g.setClip(0, 0, 176, 220);
        // Black bars above, below, left and right of the playfield.
        g.setColor(0xFF000000);
        g.fillRect(0,  0, 176,38);        
        g.fillRect(0,  38 + SCR_H, 176,54);
        g.fillRect(0,  38,25,SCR_H);
        g.fillRect(25 + SCR_W,  38,23,SCR_H);

        // Frame pacing: sleeps for the rest of the 40 ms since run stamped last_paint.
        if((System.currentTimeMillis() - last_paint) < 40)
        {
            try
            {
                Thread.sleep(40 - (System.currentTimeMillis() - last_paint));
            }catch(Exception ex){}
        }

        _paint = false;
    }

    /**
     * Game loop. repaint followed by serviceRepaints draws a frame synchronously, then the frame
     * counter advances. When a menu sets S_EXIT, the record is saved, resources are released and
     * destroyApp is called.
     */
    public void run()
    {        
        while(_mainState != S_EXIT)
        {
            last_paint = System.currentTimeMillis();
            repaint();
            serviceRepaints();
       
            _cptMain++;
        }
        
        // Saving again on exit stores settings changed since the last save, such as the language.
        Save_Records();
        
        // release all resources held by this game instance
 
        GameExit();
        System.gc();
        midlet.destroyApp(false);
        
    }
}
