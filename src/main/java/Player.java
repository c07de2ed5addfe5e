/**
 * 玩家控制对象：处理移动、八向飞行、墙面吸附、射击与受击。
 */
public final class Player extends GameObject implements TileConfig {

    /**
     * Shared by every instance because it is static.
     */
    public static int stepSize = 4;

    /**
     * Copied from health on each updateAI call that gets past the shake and free-move returns.
     * loadStats index 3 event 0 writes GameCanvas.player.savedHealth back into health.
     */
    public int savedHealth;

    /**
     * The spot the player is put back to by loadStats index 18 events 110 and 111. takeHit 30 sets
     * it from the grab point, takeHit 41 from its arguments, and takeHit 40 only lowers savedY. In
     * updateAI, savedY also caps how high fixedY may go while the 65536 flag is set.
     */
    private int savedX, savedY;
    // 八向飞行朝向，-1表示未选择，0-7 从正上方顺时针排列
    public int heading = -1;
    // 转向状态，3 表示已切换到目标姿态
    private int mode = 0; 
    // 同一朝向持续按住的帧数，超过 10 帧后切换姿态
    private int modeTimer = 0; 

    /**
     * Throttle for turnStep. It is decremented on each call, so it counts calls rather than time.
     */
    private int cooldown = 0;

    /**
     * Set to 1000 by takeHit, and set back to -1 near the end of each updateAI call that reaches
     * that point. A negative value lets ordinary damage through, and a positive value changes the
     * repeated setState checks for states 112, 116 and 117.
     */
    private int hitCooldown = -1;
    /**
     * Chosen by findNearest with typeMask 790174. It feeds angleTo for aiming and snaps the shot
     * target in updateAI. loadStats index 18 events 106 and 119 clear it.
     */
    private GameObject nearbyTarget   = null;

    /**
     * Read by the 65536 and wall checks so that the left and right keys count there only when it
     * is false. updateAI sets it to false on each call that gets past the state 20-22 return.
     */
    public static boolean slideActive;

    /**
     * 按飞行朝向选择姿态并设置左右镜像。
     */
    private void setTargetSlot(int slot) {
        int pending = 0;
        boolean mirror = false;
        // The slots mirror about the vertical: 1 and 7 share pose 2, 2 and 6 share pose 3, and 3
        // and 5 share pose 4. The left-hand slots 5 to 7 set mirror. Any other slot gives pose 0
        // without a mirror.
        switch (slot) {
            case 0:
                pending = 1;
                break;
            case 1:
                pending = 2;
                break;
            case 2:
                pending = 3;
                break;
            case 3:
                pending = 4;
                break;
            case 4:
                pending = 5;
                break;
            case 5:
                pending = 4;
                mirror = true;
                break;
            case 6:
                pending = 3;
                mirror = true;
                break;
            case 7:
                pending = 2;
                mirror = true;
                break;
            default:
                break;
        }
        // 朝向变化时重置计时与竖直运动
        if (heading != slot) {
            heading = slot;
            modeTimer = 0;
            thrust = 0;
            speedY = 0;
        }
        // Until mode is 3, the same heading must be kept until modeTimer passes 10, i.e. 11 calls.
        // The first switch sets mode to 3, after which new poses apply on the first call.
        // resetPose sets mode to -1 to start over.
        if (isSkidding()) {
            // In the switched mode the pose changes on the first call, and modeTimer is not
            // advanced.
            if (pendingAction != pending) {
                pendingAction = pending;
                resetToIdle();
            }

        } else if (++modeTimer > 10) {
            // 持续按住超过 10 帧后切换姿态
            modeTimer = 10;
            // Clamping modeTimer back to 10 means each later call with the same heading passes the
            // check again, so a pending pose change is applied as soon as it differs.
            if (pendingAction != pending) {
                mode = 3;
                pendingAction = pending;
                resetToIdle();

            }
        }
        // Slots 0 and 4 are straight up and straight down, so they keep whatever left or right
        // facing the player already had.
        if (slot != 0 && slot != 4) {
            setFacingLeft(mirror);
        }

    }

    /**
     * 判断玩家是否已切换到目标姿态。
     */
    public final boolean isSkidding() {
        // mode becomes 3 only in setTargetSlot, and resetPose sets it to -1.
        if (mode == 3) {
            return true;
        }
        return false;
    }

    /**
     * 计算从当前朝向转向目标朝向的一步(-1 或 1)，带节流。
     */
    private int turnStep(int from, int to) {
        // When the previous turn started from a cardinal heading (0, 2, 4 or 6), cooldown is 5, so
        // the next four calls return 0 and the fifth call steps. A turn from a diagonal heading
        // sets cooldown to 0, so the next call steps at once.
        cooldown--;
        if (cooldown > 0) {
            return 0;
        }
        if (from == 6 || from == 2 || from == 0 || from == 4) {
            cooldown = 5;
        } else {
            cooldown = 0;
        }
        // The ends are sorted so that diff is the clockwise gap and wrap is the gap the other way
        // around the 8 headings. Example: from 1 to 6, diff is 5 and wrap is 3, so the result is
        // -1 and the path is 1, 0, 7, 6. Example: from 3 to 1 after the swap, diff is 2 and wrap
        // is 6, so the result is -1.
        boolean swapped = false;
        if (from > to) {
            swapped = true;
            int tmp = from;
            from = to;
            to = tmp;
        }
        int diff = Math.abs(to - from);
        int wrap = (8 - to) + from;
        // On a tie both branches return +1 (clockwise). Example: from 6 to 2, diff and wrap are
        // both 4, so the path is 6, 7, 0, 1, 2.
        if (swapped) {
            if (diff < wrap) {
                return -1;
            }
            return 1;
        } else if (wrap < diff) {
            return -1;
        } else {
            return 1;
        }
    }

    /**
     * 处理左右输入：同向时进入奔跑，反向时转身。
     */
    private boolean handleSteering() {
        // Key 3 is left and 4 is right. A key matching the facing starts running through
        // startRunning. An opposite key only turns, then falls through to resetToIdle.
        if (GameCanvas.isHeld(3)) {
            if (isFacingLeft()) {
                return startRunning();
            } else {
                setFacingLeft(true);
            }
        } else if (GameCanvas.isHeld(4)) {
            if (!isFacingLeft()) {
                return startRunning();
            } else {
                setFacingLeft(false);
            }
        }
        return resetToIdle();
    }

    /**
     * The blocker check runs first, so a player in state 24 who has a blocker drops to state 0 and
     * gets false. Otherwise the method returns true only in state 24, after calling setState(24)
     * again.
     */
    private boolean resetToIdle() {
        if (hasBlocker() && state != 0 && state != 101) {
            setState(0);
        }
        if (state == 24) {
            if (state != 0 && state != 101) {
                setState(24);
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true in every case. The switch to state 1 happens only while hasBlocker() holds.
     */
    private boolean startRunning() {
        if (hasBlocker() && state != 1) {
            setState(1);
        }
        return true;
    }

    /**
     * Like any int field it starts at 0, so the first applyMovement call after creation is skipped
     * as well.
     */
    private int controlLockTimer;

    /**
     * godMode drops only losses, so gains still apply. The result is clamped to the range 0 to
     * maxHealth. Example: health 5 with power -8 gives 0 and returns before the upper clamp is
     * checked.
     */
    public final void changeHealth(int power) {
        if (Player.godMode && power < 0) {
            return;
        }
        health += power;
        if (health < 0) {
            health = 0;
            return;
        }
        if (health > maxHealth) {
            health = maxHealth;
        }
    }

    /**
     * Toggled in updateAI when key 17 is released while GameCanvas.cheatToggle is set. While it is
     * on, updateAI moves the coordinates directly and takeHit ignores every hit.
     */
    private static boolean freeMoveMode = false;
    /**
     * Skips negative changeHealth calls and damage index 0 in takeHit. Other takeHit indices still
     * apply.
     */
    public static boolean godMode = false;
    // Lives left; a death on difficulty 2 uses one. Set when play starts from the menus.
    public static int lives;

    /**
     * True on one tick in fifteen, when tickCount is a multiple of 15.
     */
    public static boolean isBlinkFrame() {
        if (GameCanvas.tickCount % 15 == 0) {
            return true;
        }
        return false;
    }

    /**
     * 清除 65536 标志，标志存在时重置保存的 Y 坐标。
     */
    final void updatePhase() {
        // The flag is tested before it is removed. Removing it first would make the test always
        // fail.
        if (hasFlag(65536)) {
            savedY = Integer.MAX_VALUE;
        }
        removeFlag(65536);
    }

    /**
     * 由速度与加速度计算本帧位移。
     */
    public final void integrateMotion() {
        // rollSpeed is stepped with pitchSpeed, the same way speedX is stepped with turnRate.
        // takeHit 37 sets both roll and pitch.
        int rollStep = GameObject.stepMotion(rollSpeed, pitchSpeed);
        // With turnRate set, accelerate runs and turnRate is the step for speedX. Otherwise
        // friction applies. The roll term is added on top in both cases.
        if (turnRate != 0) {
            accelerate(turnRate);
            velX = GameObject.stepMotion(speedX, turnRate);
        } else {
            velX = GameObject.perTick(speedX);
        }
        velX += rollStep;
        // Vertical motion always goes through stepMotion with thrust, even when thrust is 0.
        velY = GameObject.stepMotion(speedY, thrust);
    }

    /**
     * 按当前状态设置碰撞框；框顶上移时先试探是否有空间。
     */
    final void refreshBounds() {
        // wallContact moves the object 2048 down once, before the box is rebuilt.
        if (wallContact) {
            fixedY += 2048;
            wallContact = false;
        }
        // bounds is relative to the fixed position: [0] left, [1] top, [2] right, [3] bottom. Tops
        // are negative, so a smaller value means a taller box. The box is always 4096 wide and
        // ends at fixedY, except for the level-flight case below.
        int oldTop = bounds[1];
        bounds[0] = -2048;
        bounds[2] = 2048;
        if (isJumping()) {
            bounds[1] = -5632;
        } else if (state == 2) {
            bounds[1] = -7680;
        } else if (state == 111) {
            bounds[1] = -8960;
        } else if (state == 24) {
            bounds[1] = -8192;
            // pendingAction 3 is the pose for headings 2 and 6. It gets a box only 2048 tall,
            // which reaches 8192 toward the side of the heading: left for heading 6, right for
            // heading 2.
            if (pendingAction == 3) {
                bounds[1] = -2048;
                if (heading == 6) {
                    bounds[0] = -8192;
                } else if (heading == 2) {
                    bounds[2] = 8192;
                }
            }
        } else {
            bounds[1] = -8192;
        }
        bounds[3] = 0;
        int newTop = bounds[1];
        int oldVelX = velX;
        int oldVelY = velY;
        // A taller box is not applied at once. The old top is put back, the growth is tried as an
        // upward move with collision, and if that move was cut short the old top is kept.
        // Example: going from the jump top -5632 to the standing top -8192 tries velY = -2560.
        if (newTop < oldTop) {
            bounds[1] = oldTop;
            velY = newTop - oldTop;
            boolean blocked = false;
            updateWorldBounds(velX, velY, false);
            // The probe box is copied into the shared GameObject.sweepRect before the collision
            // pass, and recordPrevious runs before the loop. The loop repeats resolveCollisions
            // for as long as processPendingHits returns true.
            System.arraycopy(worldBounds, 0, GameObject.sweepRect, 0, worldBounds.length);
            int oldPackedInfo = packedInfo;
            int oldTargetId = targetId;
            int oldLastBlockingId = lastBlockingId;
            int oldLastPackedInfo = lastPackedInfo;
            int oldLastTargetId = lastTargetId;
            int oldLastSlot = lastSlot;
            int oldBlockingId = blockingId;
            recordPrevious();
            do {
                resolveCollisions();
            } while (processPendingHits());
            // A collision pass that cut the upward probe leaves velY different from the requested
            // growth, and that is the sign of being blocked.
            if (velY != newTop - oldTop) {
                blocked = true;
            }
            // Either way the motion and contact fields saved before the probe are restored, so
            // the probe changes neither this frame's movement nor its ground contact.
            bounds[1] = blocked && bounds[1] != 0 ? oldTop : newTop;
            velX = oldVelX;
            velY = oldVelY;
            packedInfo = oldPackedInfo;
            targetId = oldTargetId;
            lastBlockingId = oldLastBlockingId;
            lastPackedInfo = oldLastPackedInfo;
            lastTargetId = oldLastTargetId;
            lastSlot = oldLastSlot;
            blockingId = oldBlockingId;
        }
    }

    /**
     * Its callers (states 2, 3 and 5 in updateAI) call faceHeldSide just before, so the facing is
     * already set from the keys when the speed is chosen.
     */
    private void applyMovement() {
        // Events 2 and 118 set controlLockTimer to 0, which blocks horizontal control for exactly
        // one call (0 → -50). Only negative values let input through. Keys 7 and 9 count as
        // horizontal here.
        if (controlLockTimer >= 0) {
            controlLockTimer -= 50;
            return;
        }
        if (!GameCanvas.isHeld(3) && !GameCanvas.isHeld(4) && !GameCanvas.isHeld(7) && !GameCanvas.isHeld(9)) {
            setSpeedX(0);
            return;
        }
        // Any held left, right or diagonal key gives the same 8960 magnitude through
        // directionalValue.
        setSpeedX(directionalValue(8960));
    }

    /**
     * mode -1 makes isSkidding false again, so setTargetSlot once more needs 11 held calls.
     * pendingAction 0 lets the cardinal keys in state 24 snap the heading and speed directly.
     */
    public final void resetPose() {
        mode = -1;
        modeTimer = 0;
        pendingAction = 0;
    }

    private boolean faceHeldSide(boolean resetTurn, boolean fromFall) {
        // While the 2097152 flag is set (takeHit 40 and 41), held keys do not change the facing.
        // Left keys 3 and 7 win over right keys 4 and 9. The return value tells callers whether a
        // horizontal key was taken.
        if (hasFlag(2097152)) {
            return false;
        }
        if (GameCanvas.isHeld(3) || GameCanvas.isHeld(7)) {
            setFacingLeft(true);
            return true;
        }
        if (!GameCanvas.isHeld(4) && !GameCanvas.isHeld(9)) {
            return false;
        }
        setFacingLeft(false);
        return true;
    }

    public final boolean collidesWith(int[] enemyBounds, boolean leftFacing, boolean ignored) {
        // leftFacing true serves a left-facing player and false a right-facing one. The other
        // combination returns false at once.
        if (leftFacing && !isFacingLeft() || !leftFacing && isFacingLeft()) {
            return false;
        }
        if (!GameObject.intersects(worldBounds, enemyBounds)) {
            return false;
        }
        // The hit test uses a strip one unit tall at the top of the player's box, shifted by this
        // frame's velX. Example: fixedX 10000, bounds from -2048 to 2048 and velX 256 give a strip
        // from x 8208 to 12304.
        int left = fixedX + bounds[0];
        int right = fixedX + bounds[2];
        left += velX;
        right += velX;
        int stripTop = fixedY + bounds[1];
        int stripBottom = stripTop + 1;
        boolean collided = GameObject.overlapsRect(enemyBounds, left, stripTop, right, stripBottom);
        // This speed stop is separate from the return value. Without a blocker, horizontal speed
        // is zeroed whenever the world box already crosses the enemy's near edge, even if the top
        // strip misses.
        if (leftFacing && worldBounds[0] < enemyBounds[2] && !hasBlocker()) {
            speedX = 0;
        } else if (!leftFacing && worldBounds[2] > enemyBounds[0] && !hasBlocker()) {
            speedX = 0;
        }
        return collided;
    }

    /**
     * 构造玩家实例并登记到对象列表。
     */
    public static GameObject create(int type, int unused, short[] config) {
        // The instance is configured before it is added to list 1, so it is complete when it is
        // listed.
        Player player = new Player();
        player.configure(type, config);
        GameObject.addToList(player, 1);
        return player;
    }

    public final boolean isShooting() {
        // States 106, 119 and 108. 108 also counts as jumping in isJumping.
        if (state != 106 && state != 119 && state != 108) {
            return false;
        }
        return true;
    }

    public final boolean isJumping() {
        if (state != 102 && state != 103 && state != 104 && state != 105 && state != 108) {
            return false;
        }
        return true;
    }

    public static int angleSector(int angle) {
        // Maps an angle to a sector from 0 to 6, about 30 degrees each. Example: 90 gives |180 -
        // 180| = 0 and sector 0. Example: 0 gives |180 - 90| = 90 and sector (90 + 15) / 30 = 3.
        // Example: 270 gives |180 - 0| = 180 and sector 6.
        int tmp = 180 - ((angle + 90) % 360);
        return (Math.abs(tmp) + 15) / 30;
    }

    /**
     * 计算指向目标对象的角度(0-359)。
     */
    private int angleTo(GameObject other) {
        if (other == null) {
            return 0;
        }
        // The vertical gap is measured between the tops of the two world boxes and the horizontal
        // gap between the two fixed X positions. dy is positive when the other top has a smaller
        // Y.
        int dy = worldBounds[1] - other.worldBounds[1];
        int dx = other.fixedX - fixedX;
        int angle = GameCanvas.atan2Fixed(dx, dy);
        // Rescales the atan2Fixed result by 360/256. Example: 64 gives 64 * 360 >> 8 = 90.
        angle = (angle * 360) >> 8;
        return angle;
    }

    /**
     * 处理动画帧事件。
     */
    public final void loadStats(int index, int event) {
        if (index == 10) {
            switch (event) {
                case 1:
                    // Uses the same speed pair as the clamp for state 1 in updateAI: 25600 for
                    // type 0 and 115200 for other types.
                    setSpeedFromAngle(directionalValue(type == 0 ? 25600 : 115200), pendingSlot);
                    break;
                case 2:
                    speedY = -72192;
                    controlLockTimer = 0;
                    break;
                case 21:
                    addFlag(8);
                    break;
                case 106:
                case 108:
                case 119:
                    // facingLimit is used here as scratch space for the target angle before it is
                    // folded into level.
                    facingLimit = -1;
                    typeMask = 790174L;
                    nearbyTarget  = findNearest();
                    if (nearbyTarget  != null) {
                        facingLimit = angleTo(nearbyTarget);
                    } else {
                        facingLimit = 0;
                    }
                    // Folds the target angle into 0-179. Examples: 0 → 90, 90 → 0, 180 → 90, 300 →
                    // 150. level = value * 100 / 1125, so 90 gives 8 and 179 gives 15. This is a
                    // wider scale than the 0-6 one from angleSector, and the shot choice
                    // reads level on both.
                    if (facingLimit <= 90 || facingLimit > 270) {
                        facingLimit = (450 - facingLimit) % 180;
                    } else {
                        facingLimit -= 90;
                    }
                    level = facingLimit * 100 / 1125;
                    break;
                case 109:
                    speedX = directionalValue(40960);
                    break;
                case 110:
                    removeFlag(4096);
                    break;
                case 112:
                    removeFlag(4096);
                    clearMotion();
                    speedY = -12800;
                    break;
                case 114:
                    removeFlag(4096);
                    clearMotion();
                    break;
                case 115:
                    removeFlag(4096);
                    clearMotion();
                    break;
                case 118:
                    speedY = -72192;
                    controlLockTimer = 0;
                    break;
                default:
                    break;
            }  
            // Motion is kept only in the listed states and while the switched pose is active.
            // Every other index-10 event stops the player.
            if (state != 2 && state != 3 && state != 112 && !GameObject.isClingState(state) && state != 113 && state != 109 && !isSkidding()) {
                clearMotion();
            }
            // Runs after every index-10 event, so a state change made here gets its new box in the
            // same call.
            refreshBounds();
        } else if (index == 3) {
            switch (event) {
                case 0:
                    // Restores the health that updateAI copied before its timers and damage ran,
                    // read through GameCanvas.player.
                    health = GameCanvas.player.savedHealth;
                    sequenceSet = 0;
                    break;
                default:
                    break;
            }
        } else if (index == 18) {
            switch (event) {
                case 5:
                    clearMotion();
                    break;
                case 106:
                case 119:
                    nearbyTarget = null;
                    break;
                case 109:
                    // Lifts the player 3072 units before tryStep.
                    addFlag(1024);
                    fixedY -= 3072;
                    tryStep();
                    break;
                case 110:
                    fixedX = savedX;
                    fixedY = savedY;
                    owner = null;
                    break;
                case 111:
                    // (fixedX + 128) >> 8 rounds the fixed position to whole units before
                    // comparing it with camX. Example: fixedX 25472 gives 100.
                    if (((fixedX + 128) >> 8) >= GameCanvas.camX){
                        fixedX = savedX;
                        fixedY = savedY;
                        if(owner != null){
                            // This sets the facing opposite to the one takeHit 41 chose for the
                            // same definition[9].
                            alignToTarget(owner.targetInfo[2], owner.targetInfo[3], owner.definition[9] == 0);
                            if(owner.definition[9] == 0){
                                setFacingLeft(true);
                            }else{
                               setFacingLeft(false);
                            }
                        }
                        owner =null;
                        
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 推进玩家输入与状态机。
     */
    public final void updateAI() {
        // While shakeTicks is positive nothing runs, including the savedHealth copy, the
        // hitCooldown reset and the death check.
        if (GameCanvas.shakeTicks > 0) {
            return;
        }
        // Only type 0 reads the cheat key and the toggle key here. Other types skip most of the
        // key handling below but still get the speed clamps and flags.
        if (type == 0 && GameCanvas.checkCheat()) {
            GameCanvas.pauseRequested = true;
            GameCanvas.requestScreen(19);
        }
        if (type == 0) {
            if (GameCanvas.isFireReleased(17) && GameCanvas.cheatToggle) {
                freeMoveMode = !freeMoveMode;
                if (freeMoveMode) {
                    setState(0);
                    removeFlag(4096);
                }
            }
        }
        // 自由移动模式：方向键直接平移坐标
        if (freeMoveMode) {
            // Only one axis moves per call, with priority left, right, up, down, by 3071 units
            // each. The early return skips flags, timers, hit reset and the death check.
            clearMotion();
            if (GameCanvas.isHeld(3)) {
                fixedX -= 3071;
                return;
            }
            if (GameCanvas.isHeld(4)) {
                fixedX += 3071;
                return;
            }
            if (GameCanvas.isHeld(1)) {
                fixedY -= 3071;
                return;
            }
            if (GameCanvas.isHeld(2)) {
                fixedY += 3071;
            }
            return;
        }
        // Flag 4096 is added on every call except for type 0 in states 24 and 119. Several states
        // and branches below remove it again in the same call.
        if (type == 0) {
            if (state == 24 || state == 119) {
                removeFlag(4096);
            } else {
                addFlag(4096);
            }
        } else {
            addFlag(4096);
        }
        savedHealth = health;
        tickTimers();
        switch (state) {
            case 0:
            case 101:
                // handleSteering can move the player into state 1 or back to 0 based on the keys
                // held.
                speedX = 0;
                turnRate = 0;
                if (type == 0) {
                    handleSteering();
                }
                break;
            case 1:
                if (type == 0) {
                    // Speed is reset from the facing on each call before handleSteering, and the
                    // clamp also limits other types, to 115200.
                    speedX = directionalValue(25600);
                    handleSteering();
                }
                clampSpeedX(type == 0 ? 25600 : 115200);
                break;
            case 2:
                if (type == 0) {
                    // State 2 becomes state 3 once speedY is no longer negative. The takeoff
                    // values such as -72192 are negative.
                    if (speedY >= 0) {
                        setState(3);
                    }
                    faceHeldSide(true, false);
                    applyMovement();
                }
                break;
            case 3:
                if (type == 0) {
                    faceHeldSide(true, false);
                    applyMovement();
                }
                break;
            case 5:
                if (type == 0) {
                    if (!hasBlocker()) {
                        faceHeldSide(true, false);
                        applyMovement();
                    } else if (animation.frame > 4) {
                        clearMotion();
                    }
                    if (animation != null && animation.isFinished()) {
                        if (isAirborneState(previousState)) {
                            setState(3);
                            break;
                        }
                        setState(0);
                    }
                }
                break;
            case 20:
                // This runs on each call while in state 20. The death check at the end also enters
                // this state.
                GameCanvas.stopSounds();
                GameCanvas.requestScreen(16);
                break;
            case 21:
                if (age >= 2000) {
                    // With godMode on, changeHealth ignores this negative change, so health is
                    // kept while the state still moves to 20.
                    changeHealth(-health);
                    setState(20);
                }
                break;
            case 24: {
                // In flight the diagonal headings set both axes to the full 38400, so a diagonal
                // is faster than a straight line.
                int flyVx = 38400;
                if (type == 0) {
                    if (GameCanvas.isFollowing()) {
                        // In following mode the flight is forced rightward at 38400. Heading 0 or
                        // 4 adds vertical speed only for this call, and then heading is reset to
                        // 2.
                        speedX = flyVx;
                        speedY = 0;
                        if (heading == 0) {
                            speedY = -flyVx;
                        } else if (heading == 4) {
                            speedY = flyVx;
                        }
                        heading = 2;
                    } else {
                        switch (heading) {
                            case 0:
                                speedX = 0;
                                speedY = -flyVx;
                                break;
                            case 1:
                                speedX = flyVx;
                                speedY = -flyVx;
                                break;
                            case 2:
                                speedX = flyVx;
                                speedY = 0;
                                thrust = 0;
                                break;
                            case 3:
                                speedX = flyVx;
                                speedY = flyVx;
                                break;
                            case 4:
                                speedX = 0;
                                speedY = flyVx;
                                break;
                            case 5:
                                speedX = -flyVx;
                                speedY = flyVx;
                                break;
                            case 6:
                                speedX = -flyVx;
                                speedY = 0;
                                thrust = 0;
                                break;
                            case 7:
                                speedX = -flyVx;
                                speedY = -flyVx;
                                break;
                            default:
                                break;
                        }
                    }
                    boolean consumed = false;
                    if (GameCanvas.isFollowing()) {
                        // heading was just set to 2, so setTargetSlot does not reset modeTimer.
                        // Starting it at 10 makes the pose switch on this call. Keys 1 and 2 then
                        // choose the vertical heading read on the next call.
                        modeTimer = 10;
                        setTargetSlot(2);
                        if (GameCanvas.isHeld(1)) {
                            heading = 0;
                        } else if (GameCanvas.isHeld(2)) {
                            heading = 4;
                        }
                        if (GameObject.hasPendingHits()) {
                            heading = 2;
                            speedX = 25600;
                            speedY = 0;
                        }
                    } else {
                        // Keys are taken in the order 3, 7, 1, 9, 4, 15, 2, 13 for headings 6, 7,
                        // 0, 1, 2, 3, 4, 5. With pendingAction 0, the four cardinal keys snap the
                        // heading at speed 25600. Otherwise every key turns the heading through
                        // turnStep.
                        int nextHeading = heading;
                        if (GameCanvas.isHeld(3)) {
                            consumed = true;
                            if (pendingAction == 0) {
                                nextHeading = 6;
                                speedX = -25600;
                                speedY = 0;
                            } else if (nextHeading != 6) {
                                // nextHeading moves by at most one heading per frame, so the wrap
                                // below only has to map 8 to 0 and -1 to 7.
                                nextHeading += turnStep(nextHeading, 6);
                            }
                        } else if (GameCanvas.isHeld(7)) {
                            consumed = true;
                            if (nextHeading != 7) {
                                nextHeading += turnStep(nextHeading, 7);
                            }
                        } else if (GameCanvas.isHeld(1)) {
                            consumed = true;
                            if (pendingAction == 0) {
                                nextHeading = 0;
                                speedX = 0;
                                speedY = -25600;
                            } else if (nextHeading != 0) {
                                nextHeading += turnStep(nextHeading, 0);
                            }
                        } else if (GameCanvas.isHeld(9)) {
                            consumed = true;
                            if (nextHeading != 1) {
                                nextHeading += turnStep(nextHeading, 1);
                            }
                        } else if (GameCanvas.isHeld(4)) {
                            consumed = true;
                            if (pendingAction == 0) {
                                nextHeading = 2;
                                speedX = 25600;
                                speedY = 0;
                            } else if (nextHeading != 2) {
                                nextHeading += turnStep(nextHeading, 2);
                            }
                        } else if (GameCanvas.isHeld(15)) {
                            consumed = true;
                            if (nextHeading != 3) {
                                nextHeading += turnStep(nextHeading, 3);
                            }
                        } else if (GameCanvas.isHeld(2)) {
                            consumed = true;
                            if (pendingAction == 0) {
                                nextHeading = 4;
                                speedX = 0;
                                speedY = 25600;
                            } else if (nextHeading != 4) {
                                nextHeading += turnStep(nextHeading, 4);
                            }
                        } else if (GameCanvas.isHeld(13)) {
                            consumed = true;
                            if (nextHeading != 5) {
                                nextHeading += turnStep(nextHeading, 5);
                            }
                        }
                        // The break leaves the switch before resetToIdle, so a flight key held
                        // this call keeps the player from dropping to state 0.
                        if (consumed) {
                            if (nextHeading > 7) {
                                nextHeading = 0;
                            } else if (nextHeading < 0) {
                                nextHeading = 7;
                            }
                            heading = nextHeading;
                            setTargetSlot(heading);
                            if (!hasBlocker() && state != 24) {
                                setState(24);
                            }
                            break;
                        }
                        // With no flight key held, pending hits reset the pose unless the player
                        // is heading straight down.
                        if (GameObject.hasPendingHits() && heading != 4) {
                            resetPose();
                        }
                    }
                    resetToIdle();
                }
                break;
            }
            case 106:
            case 119:
                if (type == 0) {
                    // The key state is cleared on each call in these states, so inputs held while
                    // shooting do not carry into the next state.
                    speedX = 0;
                    typeMask = 790174L;
                    findTarget(5);
                    GameCanvas.clearKeys();
                }
                break;
            case 110:
                thrust = 256;
                speedY = 256;
                break;
            case 113:
                // Facing follows the sign of a non-zero speedX, with speedX at or below 0 meaning
                // left. Zero speed leaves the facing unchanged.
                if (faceHeldSide(true, false)) {
                    setSpeedX(directionalValue(25600));
                }
                if (speedX != 0) {
                    setFacingLeft(speedX <= 0);
                }
                break;
            case 114:
                // States 114 and 115 zero every motion term on each call, which holds the player
                // in place.
                removeFlag(4096);
                velY = 0;
                thrust = 0;
                speedY = 0;
                velX = 0;
                turnRate = 0;
                speedX = 0;
                break;
            case 115:
                removeFlag(4096);
                velY = 0;
                thrust = 0;
                speedY = 0;
                velX = 0;
                turnRate = 0;
                speedX = 0;
                break;
            case 118:
                // The wall jump sets turnRate. Here it is dropped once age passes 1000, which
                // leaves only speedX.
                if (turnRate != 0 && age > 1000) {
                    turnRate = 0;
                }
                break;
            default:
                break;

        }
        // States 20 to 22 stop here, so hitCooldown stays as it is and the death check does not
        // run again.
        if (state >= 20 && state <= 22) {
            return;
        }
        if (type == 0 && state == 24) {
            slideActive = false;
        } else {
            // Without flag 65536, the 112 and 113 states fall back to 0. With the flag and no up
            // keys, state 113 is entered from 0, 3, 112 or 113 while not rising. Otherwise the
            // player goes to state 112.
            if (!hasFlag(65536)) {
                if (state == 112 || state == 113) {
                    setState(0);
                }
            } else if (!(GameCanvas.isHeld(1) || GameCanvas.isHeld(7) || GameCanvas.isHeld(9))
                    && (!slideActive || (!GameCanvas.isHeld(3) && !GameCanvas.isHeld(4)))) {
                if ((state == 0 || state == 3 || state == 112 || state == 113) && speedY >= 0) {
                    setState(113);
                    if (faceHeldSide(true, false)) {
                        setSpeedX(directionalValue(8960));
                    } else {
                        setSpeedX(0);
                    }
                    if (hasBlocker()) {
                        // The facing is taken from pendingSlot turned by a quarter of a full turn:
                        // left when the result, taken modulo a full turn, is past half a turn.
                        setFacingLeft((pendingSlot + GameCanvas.ANGLE_QUARTER) % GameCanvas.ANGLE_FULL > GameCanvas.ANGLE_HALF);
                        if (faceHeldSide(true, false)) {
                            setState(1);
                        }
                    }
                }
            } else {
                // setState is skipped only when the player is already in 112, hitCooldown is
                // positive and speedY and thrust differ in sign. The same pattern guards 117 and
                // 116 below.
                if (state != 112 || hitCooldown <= 0 || (hitCooldown >= 0 && GameCanvas.sameSign(speedY, thrust))) {
                    setState(112);
                }
                removeFlag(4096);
                if (faceHeldSide(true, false)) {
                    setSpeedX(directionalValue(12800));
                } else {
                    setSpeedX(0);
                }
                // Keeps fixedY from going above savedY - 8192. Example: savedY 40000 and fixedY
                // 30000 give fixedY 31808 with vertical motion zeroed.
                if (fixedY + 8192 <= savedY) {
                    velY = 0;
                    thrust = 0;
                    speedY = 0;
                    fixedY = savedY - 8192;
                }
            }
            if (type == 0) {
                if (!hasFlag(2097152)) {
                    if (isClingState(state)) {
                        setState(0);
                    }
                } else if (state != 111) {
                    // 贴墙状态
                    if (!isClingState(state)) {
                        setState(114);
                    }
                    removeFlag(4096);
                    velY = 0;
                    thrust = 0;
                    speedY = 0;
                    toWorldBounds(bounds);
                    // While key 11 or 5 is held, the key handling on the wall is skipped, and the
                    // player stays put with vertical motion zeroed.
                    if (!GameCanvas.isHeld(11) && !GameCanvas.isHeld(5)) {
                        // This branch runs when no up key is held and the player is not pushing
                        // toward the facing side. Pushing toward the wall or pressing up climbs in
                        // state 116 instead.
                        if (!GameCanvas.isHeld(1) && !GameCanvas.isHeld(8)
                                && (!isFacingLeft() || !GameCanvas.isHeld(3) && !GameCanvas.isHeld(7))
                                && (isFacingLeft() || !GameCanvas.isHeld(4) && !GameCanvas.isHeld(9))
                                && (!slideActive || !GameCanvas.isHeld(3) && !GameCanvas.isHeld(4))) {
                            if (!GameCanvas.isJustPressed(2) && !GameCanvas.isJustPressed(14)) {
                                if (!GameCanvas.isHeld(2) && !GameCanvas.isHeld(14)) {
                                    // Pressing away from the facing side, with left keys 3, 10 and
                                    // 7 or right keys 4, 12 and 9, jumps off the wall. The facing
                                    // flips first, so the directional values below point away from
                                    // the wall, and the flag is cleared so this branch does not
                                    // run again.
                                    if (isFacingLeft() && (GameCanvas.isJustPressed(4) || GameCanvas.isJustPressed(12) || GameCanvas.isJustPressed(9))
                                            || !isFacingLeft() && (GameCanvas.isJustPressed(3) || GameCanvas.isJustPressed(10) || GameCanvas.isJustPressed(7))) {
                                        // 反向蹬墙跳
                                        setState(118);
                                        if (isFacingLeft()) {
                                            setFacingLeft(false);
                                        } else {
                                            setFacingLeft(true);
                                        }
                                        speedX = directionalValue(8960);
                                        turnRate = directionalValue(51200);
                                        speedY = -64000;
                                        removeFlag(2097152);
                                    } else if (state != 115) {
                                        setState(115);
                                    }
                                } else if (screenBounds[3] >= 0 && state != 117) {
                                    velY = 0;
                                    thrust = 0;
                                    speedY = 0;
                                    setState(3);
                                    removeFlag(2097152);
                                } else {
                                    if (state != 117 || hitCooldown <= 0 || (hitCooldown >= 0 && GameCanvas.sameSign(speedY, thrust))) {
                                        setState(117);
                                    }
                                    speedY = 12800;
                                    setSpeedX(0);
                                }
                            } else if (screenBounds[3] >= 0) {
                                velY = 0;
                                thrust = 0;
                                speedY = 0;
                                setState(3);
                                removeFlag(2097152);
                            }
                        } else {
                            if (state != 116 || hitCooldown <= 0 || (hitCooldown >= 0 && GameCanvas.sameSign(speedY, thrust))) {
                                setState(116);
                            }
                            speedY = -12800;
                            setSpeedX(0);
                        }
                    }
                }
            }
            slideActive = false;
            // Only without a blocker: in states not listed here, a failed tryLinkedMove puts the
            // player into flight state 24 with the pose reset.
            if (type == 0 && !hasBlocker()) {
                if (state != 110 && state != 109 && !hasBlocker() && state != 113 && state != 112 && !isClingState(state)
                        && state != 2 && state != 118 && (state != 5 || speedY >= 0)) {
                    boolean linked = state != 2 && state != 112 && !isClingState(state) ? tryLinkedMove() : false;
                    if (!linked && state != 24 && state != 119) {
                        setState(24);
                        resetPose();
                    }
                }
                // Falls are capped at 38400 except in hit state 5. Example: speedY 50000 becomes
                // 38400.
                if (speedY > 38400 && state != 5) {
                    speedY = 38400;
                }
            }
        }
        if (!GameCanvas.isFollowing()) {
            if (!hasFlag(65536) && state != 109 && state != 110) {
                if (type == 0) {
                    boolean aiming;
                    // Aiming is on in states 114 to 117 and in airborne states, but never in 106,
                    // 119 or 108.
                    if (state != 106 && state != 119 && state != 108) {
                        if (!isShooting()) {
                            aiming = state == 114 || state == 115 || state == 116 || state == 117 || isAirborneState(state);
                        } else {
                            aiming = true;
                        }
                    } else {
                        aiming = false;
                    }
                    if (aiming) {
                        facingLimit = -1;
                        if (facingLimit == -1) {
                            typeMask = 790174L;
                            nearbyTarget  = findNearest();
                            if (nearbyTarget  != null) {
                                facingLimit = angleTo(nearbyTarget);
                            } else {
                                facingLimit = 0;
                            }
                        }
                        // Example: an angle of 90 gives level 0 and 270 gives level 6
                        // (angleSector).
                        level = angleSector(facingLimit);
                    }
                }
                if (type == 0 && (hasBlocker() || state == 24)) {
                    // Key 5 fires from the ground as state 106. In flight it first resets a
                    // non-zero pose, so state 119 needs a press with pendingAction 0.
                    if (GameCanvas.isHeld(5) && state != 106 && state != 119) {
                        if (state == 24) {
                            if (pendingAction != 0) {
                                resetPose();
                            } else {
                                setState(119);
                            }
                        } else {
                            setState(106);
                        }
                        animation.ticks += animation.frameTime() - 1;
                    }
                }
            }
        }
        if (type == 0) {
            if (!GameCanvas.isFollowing()) {
                // 射击
                if ((state == 106 || state == 119 || state == 108) && timer > 200) {
                    timer = 0;
                    int shotType;
                    // Jumping overrides the level. Otherwise: level 0-1 gives type 4 at 0 degrees,
                    // 2-5 type 2 at 45, 6-9 type 0 at 90, and 13-16 type 4 at 180. Levels 10-12
                    // and 17 and above fall to type 5 at 135. Example: loadStats folds an angle of
                    // 90 into level 8, which gives type 0 at 90.
                    if (isJumping()) {
                        shotType = 0;
                        facingLimit = 90;
                        pathY = -3328;
                    } else if (level < 2) {
                        shotType = 4;
                        facingLimit = 0;
                        pathY = -10240;
                    } else if (level < 6) {
                        shotType = 2;
                        facingLimit = 45;
                        pathY = -5120;
                    } else if (level < 10) {
                        shotType = 0;
                        facingLimit = 90;
                        pathY = -6144;
                    } else if (level > 12 && level < 17) {
                        shotType = 4;
                        facingLimit = 180;
                        pathY = -3328;
                    } else {
                        shotType = 5;
                        facingLimit = 135;
                        pathY = -1536;
                    }
                    // The shot starts 1792 units to the facing side, at the height offset chosen
                    // above. With a target, a 90-degree shot takes the target's Y, and a 0- or
                    // 180-degree shot takes its X.
                    int targetX = fixedX + (isFacingLeft() ? -1792 : 1792);
                    int targetY = fixedY + pathY;
                    if (nearbyTarget  != null) {
                        if (facingLimit == 90) {
                            targetY = nearbyTarget.fixedY;
                        } else if (facingLimit == 0 || facingLimit == 180) {
                            targetX = nearbyTarget.fixedX;
                        }
                    }
                    spawnProjectile(shotType, facingLimit, targetX, targetY);
                }
                // On the last frame of the idle, run, airborne or 115 animation, the next sequence
                // comes from sequence value 1. It is played forward when value 2 is 0 and value 4
                // is not -1, or when value 2 is negative, and backward otherwise.
                if ((state == 0 || state == 1 || isAirborneState(state) || state == 115) && animation.frame == animation.frameCount() - 1) {
                    int sequence = getSequenceValue(1);
                    int direction;
                    if (getSequenceValue(2) == 0 && getSequenceValue(4) != -1 || getSequenceValue(2) < 0) {
                        direction = 1;
                    } else {
                        direction = -1;
                    }
                    animation.setSequence(sequence, direction);
                }
            }
            // 站立或奔跑时按上方向起飞
            if (state == 0 || state == 1 || state == 101) {
                // Key 1 wins over 7, and 7 over 9, each counted if just pressed or held. Key 1
                // goes straight up with heading 0. Key 7 sets heading 7 and faces left, key 9 sets
                // heading 1 and faces right, and both add speedY -12800.
                int jumpKey = !GameCanvas.isJustPressed(1) && !GameCanvas.isHeld(1)
                        ? !GameCanvas.isJustPressed(7) && !GameCanvas.isHeld(7)
                                ? !GameCanvas.isJustPressed(9) && !GameCanvas.isHeld(9) ? -1 : 9
                                : 7
                        : 1;
                if (jumpKey != -1) {
                    if (jumpKey == 1 || jumpKey == 7 || jumpKey == 9) {
                        setState(24);
                        heading = 0;
                        // pendingAction 0 lets the cardinal keys snap the heading on the next
                        // flight call.
                        pendingAction = 0;
                        if (jumpKey == 7) {
                            speedY = -12800;
                            heading = 7;
                            setFacingLeft(true);
                        } else if (jumpKey == 9) {
                            speedY = -12800;
                            heading = 1;
                            setFacingLeft(false);
                        }
                    }
                }
            }
        }
        // 斜面上的水平速度折算为竖直速度
        if (hasBlocker() && state != 2 && state != 112 && !isClingState(state)) {
            // Only positive products are added, so this can only push speedY up. Example: speedX
            // 25600 with tanFixed 128 adds 25600 * 128 >> 8 = 12800.
            if ((speedX * GameCanvas.tanFixed(pendingSlot) >> 8) > 0) {
                speedY += (speedX * GameCanvas.tanFixed(pendingSlot) >> 8);
            }
            if ((rollSpeed * GameCanvas.tanFixed(pendingSlot) >> 8) > 0) {
                speedY += (rollSpeed * GameCanvas.tanFixed(pendingSlot) >> 8);
            }
        }
        // A hitCooldown of 1000 set by takeHit lasts only until this point of the next call.
        hitCooldown = -1;
        // Health at or below 0 gives state 20, which on the next call stops sounds and requests
        // screen 16.
        if (health <= 0) {
            setState(20);
        } 
    }

    public final void takeHit(GameObject attacker, int damageIndex, int savedXValue, int savedYValue, int amount) {
        if (freeMoveMode) {
            return;
        }
        // Index 0 is ordinary damage, and godMode returns here for it only.
        if (damageIndex == 0) {
            if (Player.godMode) {
                return;
            }
            if (attacker != null && attacker.type == 12) {
                // Type 12 attackers scale damage by difficulty. Example: amount 10 at difficulty
                // 3 costs 30 health.
                if (hitCooldown < 0) {
                    GameCanvas.playSound(7);
                    setState(5);
                    if (GameCanvas.difficulty == 1) {
                        changeHealth(-amount);
                    } else {
                        changeHealth(-amount * GameCanvas.difficulty);
                    }
                    hitCooldown = 1000;
                }
                return;
            }
            // No damage in states 20 to 22. It also needs hitCooldown negative, or, in states 112,
            // 113 and the cling states, below 500.
            if ((state < 20 || state > 22)
                    && (hitCooldown < 0 || (state == 112 || GameObject.isClingState(state) || state == 113) && hitCooldown < 500)) {
                if (!Player.godMode) {
                    GameCanvas.playSound(7);
                    changeHealth(-amount);
                }
                hitCooldown = 1000;
                // Knockback: state 109 only enters 5. With a blocker and not jumping, the player
                // is pushed 12800 toward the attacker's facing, with turnRate set the other way.
                // Example: an attacker facing left gives speedX -12800 and turnRate 12800.
                if (state == 109) {
                    setState(5);
                } else if (hasBlocker() && !isJumping()) {
                    setState(5);
                    if (hasBlocker()) {
                        if (attacker.isFacingLeft()) {
                            speedX = -12800;
                        } else {
                            speedX = 12800;
                        }
                        turnRate = speedX > 0 ? -12800 : 12800;
                    }
                }
                // A type 50 attacker is put into state 20 and stopped after it deals the hit.
                if (attacker.type == 50 && attacker.state != 20) {
                    attacker.setState(20);
                    attacker.clearMotion();
                    return;
                }
            }
        }
        else if (damageIndex == 4 || damageIndex == 6) {
        } 
        else if (damageIndex == 30) {
            // A grab happens only while falling (speedY > 0) or in state 116. definition values
            // are shifted by 8 into position units. amount 0 uses the edge at definition[2] +
            // definition[6] with bounds[0]; other values use definition[2] with bounds[2]. The
            // spot is saved for loadStats event 110.
            if (state != 110 && (state == 116 || speedY > 0)) {
                GameObject.blocker = GameCanvas.findObject(blockingId);
                setState(110);
                // Example: definition[2] 100, definition[6] 20, amount 0 and bounds[0] -2048 give
                // fixedX (120 << 8) - 2048 = 28672.
                if (amount == 0) {
                    fixedX = (attacker.definition[2] + attacker.definition[6] << 8) + bounds[0];
                } else {
                    fixedX = (attacker.definition[2] << 8) + bounds[2];
                }
                this.fixedY = attacker.fixedY;
                this.savedX = fixedX;
                this.savedY = fixedY;
                this.owner = attacker;
            }
        }
        else {
            if (damageIndex == 41) {
                // Index 41 is ignored while already in state 111. It sets the wall flag, which
                // puts updateAI's cling handling into play.
                if (state == 111) {
                    return;
                }
                GameObject.blocker = GameCanvas.findObject(blockingId);
                this.owner = attacker;
                if (this.owner.definition[9] == 0) {
                    setFacingLeft(false);
                } else {
                    setFacingLeft(true);
                }
                setState(111);
                // Centers the player on the attacker's box: attacker.fixedX plus the midpoint of
                // its left and right edges. Example: bounds -4096 and 2048 give an offset of
                // -1024.
                fixedX = attacker.fixedX + (attacker.bounds[0] + attacker.bounds[2] >> 1);
                fixedY = attacker.fixedY + bounds[3];
                savedX = savedXValue;
                savedY = savedYValue;
                addFlag(2097152);
            } else {
                if (damageIndex == 37) {
                    // Index 37 throws the player away from the attacker, to the left when at or
                    // left of it, upward at -76800. It returns before the motion reset, so these
                    // speeds are kept.
                    setState(5);
                    setSpeedX(fixedX <= attacker.fixedX ? -38400 : 38400);
                    pitchSpeed = fixedX <= attacker.fixedX ? 12800 : -12800;
                    rollSpeed = fixedX <= attacker.fixedX ? -38400 : 38400;
                    setSpeedY(-76800);
                    return;
                }
                if (damageIndex != 40) {
                    return;
                }
                addFlag(2097152);
                setState(114);
                // savedY is only lowered here, to at most 8192 below the given value. Example:
                // savedY at Integer.MAX_VALUE after updatePhase and savedYValue 40000 give 48192.
                if (savedY > savedYValue + 8192) {
                    savedY = savedYValue + 8192;
                }
            }
            // Indices 40 and 41 end with every motion term zeroed.
            velY = 0;
            thrust = 0;
            speedY = 0;
            velX = 0;
            turnRate = 0;
            speedX = 0;
        }
    }

    final boolean collideWithSegment(GameObject other, GameObject seg, int segIdx) {
        // The base result is returned even after resolveBlockCollision runs, and the base check
        // runs first.
        boolean hit = super.collideWithSegment(other, seg, segIdx);
        resolveBlockCollision(other, seg, segIdx);
        return hit;
    }

}
