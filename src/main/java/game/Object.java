/*
 * Moves one road object of type O_HOLE, O_OIL, O_XPLODE or O_SUMO down the track, with one Update
 * call per frame. Update is a state machine: O_INIT places the object at the far end of the road
 * and switches to O_MOVE. O_MOVE advances _posY according to the player's speed, picks a zoom
 * band, recomputes _posX from the road curve and sets O_DEAD once the object leaves its range. It
 * reads shared GameScreen state (speed, curve, road table, level, frame counter) and, for O_SUMO,
 * writes _position and _cptSumo.
 */
package game;

public class Object {

    /**
     * _state starts at 0, which is O_INIT, so the first Update places the object.
     */
    public Object(GameScreen screen, byte type) {
        _gs = screen;
        _type = type;
    }

    void Update() {
        switch (_state) {
            case O_INIT:
                _zoom = 0;
                if (_type == O_HOLE) {
                    _posY = 0;
                    // The starting X is shifted by _curvX times a quarter of the first road entry,
                    // so objects follow the curve at the far end.
                    _posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4);
                    _transX = GameScreen.ROAD_SIZE + _gs._curvX * (_gs._road[0] / 4) + 5;
                } else if (_type == O_OIL) {
                    _posY = 0;
                    _posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4);
                } else if (_type == O_XPLODE) {
                    _posY = 3;
                    _nb = (byte) _gs.Abs(_gs._rand.nextInt() % 3);
                    _posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4);
                } else if (_type == O_SUMO) {
                    _posY = 3;
                    _posX = GameScreen.ROAD_LEFT + _gs._curvX * (_gs._road[0] / 4);
                    // The top speed of an O_SUMO object depends on _gs._kart: 85 for kart 1,
                    // otherwise 95.
                    if (_gs._kart == 1) {
                        _speedMax = 85;
                    } else {
                        _speedMax = 95;
                    }
                }
                _state = O_MOVE;
                break;
            case O_MOVE:
                // Below speed 10, other objects stop advancing and the zoom is not updated. At
                // speed 60 with _posY 8, zoom becomes 1 and the step is 60 / 30 + 2 = 4, giving
                // 12. An O_SUMO object instead sets its own speed, lowered by 5 per band down to
                // _speedMax - 15.
                if (_gs._speed >= 10) {
                    if (_posY <= 5) {
                        _zoom = 0;
                        if (_type != O_SUMO) {
                            _posY += _gs._speed / 30 + 1;
                        } else {
                            _speed = _speedMax;
                        }
                    } else if (_posY <= 10) {
                        _zoom = 1;
                        if (_type != O_SUMO) {
                            _posY += _gs._speed / 30 + 2;
                        } else {
                            _speed = _speedMax - 5;
                        }
                    } else if (_posY <= 22) {
                        _zoom = 2;
                        if (_type != O_SUMO) {
                            _posY += _gs._speed / 30 + 3;
                        } else {
                            _speed = _speedMax - 10;
                        }
                    } else if (_posY <= 34) {
                        _zoom = 3;
                        if (_type != O_SUMO) {
                            _posY += _gs._speed / 30 + 4;
                        } else {
                            _speed = _speedMax - 15;
                        }
                    } else {
                        _zoom = 4;
                        if (_type != O_SUMO) {
                            _posY += _gs._speed / 30 + 5;
                        } else {
                            _speed = _speedMax - 15;
                        }
                    }
                }
                // On even frames an O_SUMO object moves by the speed difference divided by 5. With
                // player speed 70 and object speed 95 it moves by -5, back toward the far end;
                // integer division makes a difference of -4 move nothing.
                if (_type == O_SUMO && _gs._cptMain % 2 == 0) {
                    _posY += (_gs._speed - _speed) / 5;
                }
                // Position is recomputed only for 0 < _posY < 42 (SCR_H - ROAD_SIZE). _road is
                // indexed by _posY, and ZOOM by _gs._level, which must be 0 to 4.
                if (_posY < GameScreen.SCR_H - GameScreen.ROAD_SIZE && _posY > 0) {
                    if (_type == O_HOLE) {
                        // A hole is shifted further left by its zoom band times the level's ZOOM
                        // entry; level 1 with zoom 3 subtracts 15.
                        _posX = GameScreen.ROAD_LEFT - 2 * _posY + _gs._curvX * (_gs._road[_posY] / 4) - 15 - _zoom * ZOOM[_gs._level];
                        _transX = GameScreen.ROAD_SIZE + 2 * _posY + _gs._curvX * (_gs._road[_posY] / 4) + 5;
                    } else if (_type == O_OIL) {
                        _posX = GameScreen.ROAD_LEFT - 2 * _posY + _gs._curvX * (_gs._road[_posY] / 4);
                    } else if (_type == O_XPLODE) {
                        _posX = GameScreen.ROAD_LEFT - 2 * _posY + _gs._curvX * (_gs._road[_posY] / 4) + 5 + _posY * 3 / 2;
                    } else if (_type == O_SUMO) {
                        _posX = GameScreen.ROAD_LEFT - 2 * _posY + _gs._curvX * (_gs._road[_posY] / 4) + 2 * _posY;
                    }
                }

                // Other objects die just past row 42. An O_SUMO object gets 10 extra rows, and
                // passing it lowers _position, but not below 0; dropping back below row 3 kills it
                // and sets _cptSumo to 15.
                if (_type != O_SUMO && _posY > GameScreen.SCR_H - GameScreen.ROAD_SIZE) {
                    _state = O_DEAD;
                }
                if (_type == O_SUMO && _posY > GameScreen.SCR_H - GameScreen.ROAD_SIZE + 10) {
                    _state = O_DEAD;
                    if (_gs._position > 0) {
                        _gs._position--;
                    }
                }
                if (_type == O_SUMO && _posY < 3) {
                    _state = O_DEAD;
                    _gs._cptSumo = 15;
                }
        }
    }

    byte _state;
    byte _type;

    byte _nb;
    byte _zoom;

    int _posX;
    int _posY;
    int _transX;
    int _speedMax;
    int _speed;

    static final byte O_INIT = 0;
    static final byte O_MOVE = 1;
    /**
     * No state uses the value 2.
     */
    static final byte O_DEAD = 3;

    /**
     * Type constants share values (O_DECOR and O_HOLE are 0, O_OIL and O_FINISH are 1, O_OBJ,
     * O_BOOST and O_XPLODE are 2), and Update compares by value, so types with equal values behave
     * the same.
     */
    static final byte O_DECOR = 0;
    static final byte O_HOLE = 0;
    static final byte O_OIL = 1;
    static final byte O_OBJ = 2;

    static final byte O_BOOST = 2;
    static final byte O_SUMO = 3;
    static final byte O_XPLODE = 2;
    static final byte O_FINISH = 1;

    /**
     * Indexed by _gs._level, with five entries for levels 0 to 4.
     */
    static final byte[] ZOOM = {10, 5, 10, 5, 8};
    GameScreen _gs;

}
