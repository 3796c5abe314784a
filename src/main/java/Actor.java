/*
 * Draws and animates one game piece made of a body tile, three coloured triangle limbs and an
 * optional head tile. Its kind and colours are packed into one integer that setup reads and
 * encodeState writes back. The mode field holds bit flags: handleKey, startSwingLeft, startThrust
 * and startAttack set it from 0, and update advances the matching animation each time the
 * 4000-unit timer runs out until reset returns it to 0. drawActor picks its branch from the same
 * bits in a fixed order. Finishing a swing or thrust swaps or rotates the limb colours and clears
 * the board's busy flag that the start call set.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends Entity {
    /**
     * Per-part pixel offsets read only by the mode 128 drawing branch; the A pair places body and
     * head, the B, C and D pairs the limbs, and update writes the four dy values from offsets.
     */
    short dxB, dyB, dxC, dyC, dxD, dyD, dxA, dyA;
    /**
     * Bit flags, 0 when idle: 3 and 5 mark a swing and a thrust, startAttack sets 80, 48, 272 or
     * 144, and bit 1 is what LevelScene checks before calling update.
     */
    public int mode;
    /**
     * timer counts down from 4000 and each expiry advances one animation step; speeds and offsets
     * hold four 16.16 fixed-point values for the falling animation and are allocated only by
     * setup.
     */
    int timer, speeds[], offsets[], headFrame, bodyFrame, limbFrame, frameOffset, direction, bobOffset, kind, chaseOffset;
	/**
	 * Shared by every Actor: the swing or thrust start sound plays only while this is clear, and
	 * any actor's reset clears it again.
	 */
	private static boolean fireLatched = false;
    boolean enabled, active, facingRight, chasing;
    int posX;
    int posY;
    /**
     * Limb colours; getColor maps limb 0, 1 and 2 to colorA, colorC and colorB, and setup and
     * encodeState store each one as a 2-bit code.
     */
    byte colorA, colorC, colorB;
    

    /**
     * Leaves speeds and offsets null, so setup must run before startAttack(128, ...) or the
     * falling update touch them.
     */
    public Actor() {
		super(0,0);
        bobOffset = 0;
        mode = 0;
        active = true;
        timer = 0;
        colorA = colorC = colorB = 0;
        dxA = dxB = dxC = dxD = dyA = dyB = dyC = dyD = 0;
        kind = posX = posY = 0;
        facingRight = true;
        chasing = false;
        enabled = true;
        bodyFrame = 0;
        limbFrame = 0;
        headFrame = 0;
        speeds = offsets = null;
        frameOffset = 0;
        chaseOffset = 0;
        direction = 1;
    }

    /**
     * Each branch paints the body from gemTiles, then three limbs from triangleTiles at limbFrame,
     * +4 and +8 (+5 and +10 for bits 2 and 32), adding frameOffset while an animation steps. Bit 4
     * is tested before bit 2 and so on, so only the first matching flag picks the branch; a mode
     * with none of the tested bits, such as 272, paints nothing.
     */
    public void drawActor(Graphics g) {
        if(!active)
            return;
        
        GameCanvas gameCanvas = GameCanvas.getInstance();
        if(mode == 0) {
            gameCanvas.gemTiles.paintFrame(g, bodyFrame, posX, posY, (byte)0);
            // Facing right, colorB goes on the first limb frame and colorA on the third; facing
            // left reverses that, while colorC always takes the middle one.
            if(facingRight) {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame, posX, posY, colorB);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4, posX, posY, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8, posX, posY, colorA);
            } else {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame, posX, posY, colorA);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4, posX, posY, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8, posX, posY, colorB);
            }
            
            // Kinds 0 and 7 have no head tile; setup leaves their headFrame at -1.
            if(kind != 7)
                gameCanvas.gemTiles.paintFrame(g, headFrame, posX, posY, (byte)0);
            
            // The chase marker sits 7 px lower, and its frame moves with bobOffset (0 to 2) from
            // chaseOffset 27 when facing right or 24 when facing left.
            if(chasing)
                gameCanvas.gemTiles.paintFrame(g, bobOffset+chaseOffset, posX, posY+7, (byte)0);
        } else if((mode&4) == 4) {
            gameCanvas.gemTiles.paintFrame(g, bodyFrame+frameOffset, posX, posY, (byte)0);
            
            if(!facingRight) {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+frameOffset, posX, posY, colorA);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4+frameOffset, posX, posY, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8+frameOffset, posX, posY, colorB);
            } else {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+frameOffset, posX, posY, colorB);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4+frameOffset, posX, posY, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8+frameOffset, posX, posY, colorA);
            }

        } else if((mode&2) == 2) {
            // Swing branch: limb frames are 5 apart and the colour order does not depend on
            // facing.
            gameCanvas.gemTiles.paintFrame(g, bodyFrame+frameOffset, posX, posY, (byte)0);
            gameCanvas.triangleTiles.paintFrame(g, limbFrame+frameOffset, posX, posY, colorB);
            gameCanvas.triangleTiles.paintFrame(g, limbFrame+5+frameOffset, posX, posY, colorC);
            gameCanvas.triangleTiles.paintFrame(g, limbFrame+10+frameOffset, posX, posY, colorA);
        } else if((mode&64) == 64) {
            // Bit 64 draws at the Entity fixed-point position, taking its integer part with >> 16,
            // instead of at posX and posY.
            gameCanvas.gemTiles.paintFrame(g, bodyFrame, pos.x >> 16, pos.y >> 16, (byte)0);
            if(facingRight) {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame, pos.x >> 16, pos.y >> 16, colorB);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4, pos.x >> 16, pos.y >> 16, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8, pos.x >> 16, pos.y >> 16, colorA);
            } else {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame, pos.x >> 16, pos.y >> 16, colorA);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4, pos.x >> 16, pos.y >> 16, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8, pos.x >> 16, pos.y >> 16, colorB);
            }
            
            if(kind != 7)
                gameCanvas.gemTiles.paintFrame(g, headFrame, pos.x >> 16, pos.y >> 16, (byte)0);
            
        } else if((mode&32) == 32)
        {
            // Starting from frameOffset 0, update raises it to 3 on the third timer expiry and
            // resets on the fourth, so only that one step is painted.
            if(frameOffset > 2)
            {
                gameCanvas.gemTiles.paintFrame(g, bodyFrame+frameOffset, posX, posY, (byte)0);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+frameOffset, posX, posY, colorB);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+5+frameOffset, posX, posY, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+10+frameOffset, posX, posY, colorA);
            }
            
        } else if((mode&128) == 128)
        {
            // Falling pieces: each part is shifted by its own offset pair, so body and head move
            // together on dxA and dyA while the limbs fall separately.
            gameCanvas.gemTiles.paintFrame(g, bodyFrame, (pos.x >> 16)+dxA, (pos.y >> 16)+dyA, (byte)0);
            if(facingRight)
            {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame, (pos.x >> 16)+dxC, (pos.y >> 16)+dyC, colorB);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4, (pos.x >> 16)+dxD, (pos.y >> 16)+dyD, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8, (pos.x >> 16)+dxB, (pos.y >> 16)+dyB, colorA);
            } else
            {
                gameCanvas.triangleTiles.paintFrame(g, limbFrame, (pos.x >> 16)+dxB, (pos.y >> 16)+dyB, colorA);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+4, (pos.x >> 16)+dxD, (pos.y >> 16)+dyD, colorC);
                gameCanvas.triangleTiles.paintFrame(g, limbFrame+8, (pos.x >> 16)+dxC, (pos.y >> 16)+dyC, colorB);
            }
            if(kind != 7)
            {
                gameCanvas.gemTiles.paintFrame(g, headFrame, (pos.x >> 16)+dxA, (pos.y >> 16)+dyA, (byte)0);
            }
        }
    }

    /**
     * Ends a swing: exchanges colorA and colorC and leaves colorB. Returns 4 for kinds 4 and 6,
     * otherwise 0; kind 7 keeps its colours and returns 0.
     */
    public final int swapSides() {
        if(kind == 7)
			return 0;
        if(facingRight);
        byte tmp = colorC;
        colorC = colorA;
        colorA = tmp;
        if(kind == 4 || kind == 6)
            return 4;
        else
            return 0;
    }

    public final byte getColor(int whichLimb) {
        if(whichLimb == 0)
            return colorA;
        if(whichLimb == 1)
            return colorC;
        if(whichLimb == 2)
            return colorB;
        else
            return -1;
    }

    public final int getKind() {
        return kind;
    }

    /**
     * Packs kind into bits 0 to 2 and each colour as a 2-bit code, colorC in bits 3 and 4, colorA
     * in 5 and 6, colorB in 7 and 8, with colour 2 as code 1, colour 0 as 2 and colour 1 as 3.
     * Kind 0 returns 0 without colours. Example: kind 3, colorC 0, colorA 1, colorB 2 gives 3 |
     * 0x10 | 0x60 | 0x80 = 243.
     */
    public int encodeState() {
        int state = 0;
        state |= kind;
        if(state == 0)
            return 0;
        if(colorC == 2)
            state |= 8;
        if(colorC == 0)
            state |= 0x10;
        if(colorC == 1)
            state |= 0x18;
        if(colorA == 2)
            state |= 0x20;
        if(colorA == 0)
            state |= 0x40;
        if(colorA == 1)
            state |= 0x60;
        if(colorB == 2)
            state |= 0x80;
        if(colorB == 0)
            state |= 0x100;
        if(colorB == 1)
            state |= 0x180;
        return state;
    }

    /**
     * Decodes the layout encodeState writes: 243 gives kind 243 & 7 = 3, then rem 30 has low code
     * 2 so colorC is 0, rem 7 has code 3 so colorA is 1, and rem 1 has code 1 so colorB is 2. A
     * code of 0 leaves that colour as it was.
     */
    public void setup(GameCanvas gameCanvas, int xPos, int yPos, boolean isFacingRight,
            int packedKind) {
        active = true;
        posX = xPos;
        posY = yPos;
        timer = 4000;
        speeds = new int[4];
        offsets = new int[4];
        facingRight = isFacingRight;
        // Left-facing pieces use frame sets 10 and 30 and sit 8 px higher; reset and startThrust
        // pick the same frames by facing.
        if(!facingRight)
        {
            bodyFrame = 10;
            limbFrame = 30;
            posY -= 8;
        } else
        {
            bodyFrame = 14;
            limbFrame = 42;
        }
        kind = packedKind & 7;
        // Same kind-to-head table as setKind; kinds 0 and 7 keep -1.
        headFrame = -1;
        if(kind == 3)
            headFrame = 18;
        if(kind == 2)
            headFrame = 19;
        if(kind == 1)
            headFrame = 20;
        if(kind == 5)
            headFrame = 21;
        if(kind == 6)
            headFrame = 22;
        if(kind == 4)
            headFrame = 23;
        int rem = packedKind >> 3;
        if((rem & 3) == 1)
            colorC = 2;
        else
        if((rem & 3) == 2)
            colorC = 0;
        else
        if((rem & 3) == 3)
            colorC = 1;
        rem >>= 2;
        if((rem & 3) == 1)
            colorA = 2;
        else
        if((rem & 3) == 2)
            colorA = 0;
        else
        if((rem & 3) == 3)
            colorA = 1;
        rem >>= 2;
        if((rem & 3) == 1)
            colorB = 2;
        else
        if((rem & 3) == 2)
            colorB = 0;
        else
        if((rem & 3) == 3)
            colorB = 1;
        mode = 0;
    }

    public final boolean isEnabled() {
        return enabled;
    }

   

    public final boolean isChasing() {
        return chasing;
    }

    public final boolean isFacingRight() {
        return facingRight;
    }

    /**
     * Key codes 51 and 49 are the MIDP number keys 3 and 1. Key 3 starts a swing for kinds 1, 3, 4
     * and 6, key 1 a thrust for kinds 1, 2, 4 and 5, and other kinds hear sound 4. The result is 1
     * for a swing or 2 for a thrust, plus 4 for kinds 4, 5 and 6; the flag is set even when the
     * start call returns false because an animation is still running.
     */
    public int handleKey(int keyCode) {
        if(!active)
            return 0;
        if(kind == 7) {
            // Kind 7 answers every key, whatever its code, with sound 4 and returns 0.
            GameCanvas.getInstance().stopSound((byte) -1);
            GameCanvas.getInstance().playSound((byte) 4);
            return 0;
        }

        int soundFlag = 0;
        if(keyCode == 51) {
            if(kind == 3 || kind == 6 || kind == 1 || kind == 4)
                {
                startSwingLeft();
                soundFlag = 1;
            } else {
                GameCanvas.getInstance().stopSound((byte) -1);
                GameCanvas.getInstance().playSound((byte) 4);
            }
        } else
        if(keyCode == 49) {
            if(kind == 2 || kind == 5 || kind == 1 || kind == 4)
                {
                startThrust();
                soundFlag = 2;
            } else {
                GameCanvas.getInstance().stopSound((byte) -1);
                GameCanvas.getInstance().playSound((byte) 4);
            }
        }
        
        if(soundFlag != 0 && (kind == 4 || kind == 6 || kind == 5))
            soundFlag |= 4;
        return soundFlag;
    }

    /**
     * Ends any animation: restores the resting frames for the facing, puts the fixed-point
     * position back at posX and posY, and clears the shared latch so the next swing or thrust from
     * any actor plays its sound again.
     */
    public void reset() {
        if(!facingRight) {
            bodyFrame = 10;
            limbFrame = 30;
        } else {
            bodyFrame = 14;
            limbFrame = 42;
        }
        pos.x = MathUtil.toFixed(posX);
        pos.y = MathUtil.toFixed(posY);
        frameOffset = 0;
        fireLatched = false;
        mode = 0;
    }

    public final void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public final void setActive(boolean isActive) {
        active = isActive;
    }

    /**
     * Also restores the resting bodyFrame, so update's call with the current value after an
     * animation restarts the chase bob at 0 and rising.
     */
    public final void setChasing(boolean isChasing) {
        chasing = isChasing;
        if(!facingRight)
            bodyFrame = 10;
        else
            bodyFrame = 14;

        if(chasing == true) {
            bobOffset = 0; // reset for idle animation
            direction = 1;
            if(facingRight)
                chaseOffset = 27;
            else
                chaseOffset = 24;
        }
    }

    /**
     * Ignored unless the actor is idle. Each animation sets a mode of its own bit plus 16; none of
     * these has bit 1, so LevelScene.update does not step them.
     */
    public final void startAttack(int animation, int originFlag, int destFlag,
            int holdTime) {
        if(mode != 0)
            return;
        // Flag 16384 starts at posX on row y 0 (8 px higher when facing left) and flag 1024 ends
        // at the resting spot; other flags keep origin and dest as they were. holdTime and the
        // motion itself are left to Entity.
        if(animation == 64) {
            if(originFlag == 16384) {
                origin.x = MathUtil.toFixed(posX);
                origin.y = MathUtil.toFixed(0);
                if(!facingRight)
                    origin.y -= MathUtil.toFixed(8);
            }
            if(destFlag == 1024) {
                dest.x = MathUtil.toFixed(posX);
                dest.y = MathUtil.toFixed(posY);
            }
            pos.x = origin.x;
            pos.y = origin.y;

            this.holdTime = holdTime;
            mode = 80;
        } else
        if(animation == 32) {
            if(!facingRight)
            {
                bodyFrame = 0;
                limbFrame = 0;
            } else
            {
                bodyFrame = 5;
                limbFrame = 15;
            }
            
            pos.x = MathUtil.toFixed(posX);
            pos.y = MathUtil.toFixed(posY);
            mode = 48;
        } else
        if(animation == 256) {
            pos.x = MathUtil.toFixed(posX);
            pos.y = MathUtil.toFixed(posY);
            mode = 272;
        } else
        if(animation == 128) {
            // The remainder of nextInt can be negative, so speeds[0] falls between -249 and -51,
            // in 16.16 fixed point.
            int speed = LevelBoard.random.nextInt() % 100;
            speed += -150;
            speeds[0] = speed << 16;
            // The limbs rise at fixed speeds of -100, -120 and -150 while the body's speed is
            // random, so the parts separate as they fall.
            speeds[1] = -100 << 16;
            speeds[2] = -120 << 16;
            speeds[3] = -150 << 16;
            if(!facingRight) {
                bodyFrame = 10;
                limbFrame = 30;
            } else {
                bodyFrame = 14;
                limbFrame = 42;
            }
            mode = 144;
        }
    }

    /**
     * Changes kind and its head tile as setup does, leaving colours, frames and mode untouched.
     */
    public final void setKind(int kind) {
        this.kind = kind;
        headFrame = -1;

        if(this.kind == 3) headFrame = 18;
        if(this.kind == 2) headFrame = 19;
        if(this.kind == 1) headFrame = 20;
        if(this.kind == 5) headFrame = 21;
        if(this.kind == 6) headFrame = 22;
        if(this.kind == 4) {
            headFrame = 23;
        }
    }

    /**
     * Swing start, only from mode 0 and never for kind 7. Marks the board busy until update
     * finishes, picks the swing frames (0/0 facing left, 5/15 facing right) and plays sound 2 only
     * while the shared latch is clear.
     */
    public final boolean startSwingLeft() {
        if(kind == 7) {
            return false;
        }
        if(mode == 0) {
            GameCanvas.getInstance().board.setBusy(true);
            mode = 3;
            if(!facingRight) {
                bodyFrame = 0;
                limbFrame = 0;
            } else {
                bodyFrame = 5;
                limbFrame = 15;
            }
            
            if (!fireLatched) {
                fireLatched = true;
                GameCanvas.getInstance().playSound((byte)2);
            }
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * Thrust start, like startSwingLeft but with mode 5, the resting frame sets and sound 1.
     */
    public final boolean startThrust() {
        if(kind == 7) {
            return false;
        }
        if(mode == 0) {
            GameCanvas.getInstance().board.setBusy(true);
            mode = 5;
            if(!facingRight) {
                bodyFrame = 10;
                limbFrame = 30;
            } else {
                bodyFrame = 14;
                limbFrame = 42;
            }
            if (!fireLatched) {
        		fireLatched = true;
        		GameCanvas.getInstance().playSound((byte)1);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Ends a thrust by rotating the three colours. Facing right, colorA takes colorC, colorB takes
     * colorA and colorC takes colorB: A=0, B=1, C=2 becomes A=2, B=0, C=1. Facing left the roles
     * of colorA and colorB are exchanged. Returns 4 for kinds 4 and 5, otherwise 0.
     */
    public final int swapLimbColors() {
        if(kind == 7)
            return 0;
        byte next;
        if(facingRight) {
            byte tmp = colorA;
            next = colorB;
            colorA = colorC;
            colorB = tmp;
        } else {
            byte tmp = colorB;
            next = colorA;
            colorB = colorC;
            colorA = tmp;
        }
        colorC = next;
        if(kind == 4 || kind == 5)
            return 4;
        else
            return 0;
    }

    /**
     * Every call counts the timer down; the branches below act on an expiry, and the timer is
     * refilled to 4000 only at the end so all of them see the same expiry.
     */
    public void update(int timePassed) {
        if (!active) return;

        timer -= timePassed;

        if (((mode & 0) == 0) && chasing == true && timer <= 0) {
            // Starting from 0 with direction 1, bobOffset runs 1, 2, 1, 0, 1, 2 and so on, turning
            // on reaching 2 or dropping below 1.
            bobOffset += 1 * direction;
            if((bobOffset >= 2) || (bobOffset < 1)) {
                direction *= -1;
            }
        }

        if ((mode & 4) == 4) {
            if (timer <= 0) {
                // A thrust takes four expiries: frameOffset 1 to 3 are drawn, and the fourth
                // resets, rotates colours, restores the chase marker and frees the board.
                frameOffset++;
                if (frameOffset > 3) {
                    reset();
                    swapLimbColors();
                    setChasing(chasing);
                    GameCanvas.getInstance().board.setBusy(false);
                } else {
                    GameCanvas.getInstance().board.setBusy(true);
                }
            }
        } else if ((mode & 2) == 2) {
            if (timer <= 0) {
                frameOffset++;
                if (frameOffset > 3) {
                    reset();
                    // A swing ends the same way but swaps colorA and colorC instead of rotating.
                    swapSides();
                    setChasing(chasing);
                    GameCanvas.getInstance().board.setBusy(false);
                } else {
                    GameCanvas.getInstance().board.setBusy(true);
                }
            }
        } else if ((mode & 32) == 32) {
            if (timer <= 0) {
                frameOffset++;
                if (frameOffset > 3) {
                    reset();
                    setChasing(chasing);
                }
            }
        } else if ((mode & 64) == 64) {
            // Entity.update drives this mode until it sets finished; mode then returns to 0 with
            // frames and position left as they are.
            super.update(timePassed);
            if (finished) {
                mode = 0;
            }
        } else if ((mode & 128) == 128) {
            // pieces fall under constant acceleration
            int i = speeds.length;
            // Speeds start negative, so each part first rises and then falls back as gravity is
            // added on every call.
            int gravity = 32000 << 10;
            for(int k = 0; k < i; k++) {
                speeds[k] += MathUtil.mul(gravity, timePassed);
                offsets[k] += MathUtil.mul(speeds[k], timePassed);
            }

            // A piece stops once its body falls past the bottom of the 299-pixel screen.
            if ((MathUtil.toInt(pos.y) + dyA) >= 299) {
                mode = 0;
                setActive(false);
            } else {
                // The screen test above uses dyA from the previous call; offsets[2] drives dyD and
                // offsets[3] dyC, so speeds[3] (-150) moves the limb drawn at dxC and dyC.
                dyA = (short)MathUtil.toInt(offsets[0]);
                dyB = (short)MathUtil.toInt(offsets[1]);
                dyD = (short)MathUtil.toInt(offsets[2]);
                dyC = (short)MathUtil.toInt(offsets[3]);
            }
        } else if ((mode & 256) == 256) {
    		if (timer <= 0) {
    			mode = 0;
    		}
    	}

        if (timer <= 0)
            timer = 4000;
    }

    
}
