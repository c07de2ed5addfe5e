class GameObject implements TileConfig {
   int id;
   int state;
   /**
    * Level data row this object was configured from: [1] is the id, [2] and [3] the position in
    * pixels, [4] the initial flags whose low three bits seed the sprite zOrder, and [6] onward
    * hold type-specific values such as area size, trigger kind or first animation sequence.
    */
   short[] definition;
   // positions use fixed point with 8 fractional bits
   int fixedX;
   int fixedY;
   /**
    * Signed look-ahead used by the patrolling types: 3328 (13 px) toward the facing side, added to
    * fixedX and compared with minX and maxX before each step.
    */
   private int probeOffset;
   private int width;
   private int height;
   /**
    * Animation root offset, in fixed units, that was last folded into the position; with flag 256
    * set, updatePhysics adds only the change since these values.
    */
   private int offsetX;
   private int offsetY;
   /**
    * Displacement for the current tick in fixed units. updatePhysics derives it from
    * speedX/speedY, collision handling may rewrite it, and applyMovement finally adds it to
    * fixedX/fixedY.
    */
   public int velX;
   public int velY;
   public int speedX;
   public int speedY;
   public int turnRate;
   public int thrust;
   public int rollSpeed;
   public int pitchSpeed;
   public int impactX;
   public int impactY;
   /**
    * When not -1, tickTimers switches to this state as soon as the current row's duration or
    * animation runs out; setState always resets it to -1.
    */
   private int pendingState = -1;
   int previousState = -1;
   int pendingSlot = -1;
   int health;
   int maxHealth;
   private int damage;
   private int priority;
   private int depth;
   public int level;
   public int facingLimit;
   private int bearing;
   public GameObject owner;
   /**
    * Heads of the five intrusive lists. Each object links through nextInList and prevInList at the
    * same index, and queued records that it was added.
    */
   static GameObject[] listHeads = new GameObject[5];
   int age;
   int timer;
   int sequenceSet = -1;
   /**
    * Row of GameCanvas.stateTable[sequenceSet] whose column 0 matches the current state, or -1
    * when the set has no such row or no set is assigned.
    */
   private int sequenceIndex = -1;
   private int phase = -1;
   public int pendingAction = 0;
   /**
    * Bit n selects object type n for the next findTarget or findNearest scan. findTarget sets it
    * back to 0 after every scan, so callers set it immediately before calling.
    */
   public static long typeMask = 0L;
   private static int[] hitRect = new int[4];
   private static int[] lookRect = new int[4];
   /**
    * Rows of {type, health, damage, 0} read by loadStats. This table is used when
    * GameCanvas.difficulty is 1 and hardStats otherwise; a type with no row keeps its previous
    * health and damage.
    */
   private static short[][] easyStats = new short[][]{{0, 200, 0, 0}, {1, 20, 5, 0}, {3, 5, 5, 0}, {4, 10, 5, 0}, {2, 600, 10, 0}, {9, 20, 5, 0}, {10, 5, 5, 0}, {18, 5, 45, 0}, {19, 150, 1, 0}};
   private static short[][] hardStats = new short[][]{{0, 150, 5, 0}, {1, 30, 10, 0}, {3, 10, 7, 0}, {4, 10, 7, 0}, {2, 650, 15, 0}, {9, 30, 5, 0}, {10, 10, 7, 0}, {18, 10, 45, 0}, {19, 200, 1, 0}};
   private long lastTouchTime = 0L;
   private static GameObject pendingTarget = null;
   /**
    * Id that the next type-13 gate (definition[8] 22) must carry to fire. With -1, a gate whose
    * definition[9] is 999 fires instead, and the exit area (definition[8] 0) fires only when this
    * is 0.
    */
   public static int nextId = -1;
   public static boolean selectionAllowed = false;
   public static int lastId = -1;
   public static boolean allowAction = true;
   private long lastActionTime;
   /**
    * Patrol limits in world fixed units. While both still hold the 999999 and -999999 sentinels,
    * callers call computePatrolSpan again at their next decision.
    */
   private int minX = 999999;
   private int maxX = -999999;
   /**
    * Half-pixel nudges per corner, in the corner order used by collideWithSegment (bottom-left,
    * bottom-right, top-left, top-right). They push the corner inward in x and away from the edge
    * in y.
    */
   private static int[] cornerOffsetX = new int[]{128, -128, 128, -128};
   private static int[] cornerOffsetY = new int[]{-128, -128, 128, 128};
   private boolean blockedRight = false;
   private boolean blockedLeft = false;
   boolean wallContact = false;
   /**
    * One-unit bias per box side (0 left, 1 top, 2 right, 3 bottom). processPendingHits adds it to
    * a gap so that the moved box stops one unit short of the other box.
    */
   private static final short[] edgeDirection = new short[]{1, 1, -1, -1};
   /**
    * Result slots shared by tryPathSegment and tryLinkedMove. Because they are static, they are
    * only meaningful straight after the call that filled them.
    */
   private static GameObject foundSprite;
   private static int foundIndex;
   private static GameObject linkedSprite;
   private static int linkedSetId;
   private static int[] linkedPath;
   private static int pathIndex;
   private static int pathX;
   public static int pathY;
   private static int nextX;
   private static int nextY;
   /**
    * Hit box relative to fixedX/fixedY as left, top, right, bottom. worldBounds holds that box in
    * world units widened by this tick's step. screenBounds is the scratch array that toWorldBounds
    * fills and returns.
    */
   int[] bounds = new int[4];
   int[] worldBounds = new int[4];
   /**
    * Shared scratch box. updatePhysics copies the world box into it before collision, and
    * isOutsideCamera refills it from the hit box when the object has a sequence.
    */
   static int[] sweepRect = new int[4];
   private static int[] probeRect = new int[4];
   int[] screenBounds = new int[4];
   private int rank;
   /**
    * Contact bits gathered this tick are kept in the low bits, and the contacted segment index is
    * stored from bit 17 by setTargetSlot. recordPrevious moves this value into lastPackedInfo and
    * lastSlot.
    */
   int packedInfo;
   /**
    * targetId is the last object or polyline recorded by this tick's contacts. blockingId is the
    * one whose contact carried landing bit 8, and hasBlocker reads it as standing on something.
    */
   int targetId = -1;
   int blockingId = -1;
   int lastBlockingId = -1;
   int lastPackedInfo;
   int lastTargetId = -1;
   int lastSlot;
   /**
    * Packed contacts for the object being resolved. The other object's id sits from bit 17 up. The
    * low bits hold either bit 16 with a segment index in bits 0 to 4, or bit 13 with the
    * interaction kind.
    */
   private static int[] pendingHits = new int[20];
   private static int pendingHitCount = 0;
   public static GameObject blocker = null;
   public static int heldId;
   /**
    * Per-list forward links. The entry at index i is only meaningful while this object is linked
    * into list i.
    */
   GameObject[] nextInList = new GameObject[5];
   private GameObject[] prevInList = new GameObject[5];
   boolean[] queued = new boolean[5];
   int type;
   /**
    * Screen position last computed by updateSpritePositions; applyOffset moves it toward a centre
    * and converts it back to world coordinates.
    */
   int clampX;
   int clampY;
   int flags;
   /**
    * Filled by reset for type-13 areas whose definition[8] is 2; its layout is described inside
    * reset.
    */
   int[] targetInfo;
   TileMap animation;
   /**
    * takeHit applies damage only while this value is negative. It starts at -1, and updateAI
    * lowers it by 50 each tick.
    */
   private int actionTimer = -1;
   /**
    * Shared by every type-9 object: the last y seen while chasing vertically, plus the remaining
    * ticks and the speeds of the diagonal escape move.
    */
   private static int lastStuckY = 0;
   private static int stuckCount = 0;
   private static int escapeDx = 0;
   private static int escapeDy = 0;

   /**
    * Runs once per tick over list 3. The next link is read before any work because deactivate,
    * reached through setState(-2), unlinks the object from list 3. An object is processed only
    * with bit 33554432 set (activate sets it) and bit 1073741824 clear. Depth gates each stage:
    * below 10000 integrates and moves, below 200 also collides, and below 10001 runs updateAI.
    * Type-12 polylines get depth 10001 in reset, so they only animate.
    */
   static void updatePhysics(int delta) {
      // The player's phase logic runs before any object in the list moves.
      GameCanvas.player.updatePhase();

      GameObject next;
      for(GameObject obj = listHeads[3]; obj != null; obj = next) {
         next = obj.nextInList[3];
         if ((obj.flags & 1073741824) == 0 && (obj.flags & 33554432) != 0) {
            if (obj.depth < 10000 && !obj.hasFlag(2048)) {
               // Flag 4096 applies constant vertical thrust. With 128000, speedY gains 128000 * 50
               // / 1000 = 6400 per tick, and the step gains a further 128000 * 2500 / 2 / 1000000
               // = 160.
               if (obj.hasFlag(4096)) {
                  obj.thrust = 128000;
                  if (obj.type == 0) {
                     obj.thrust = 192000;
                     obj.removeFlag(8192);
                  }
               }

               // Type 0 delegates integration to GameCanvas.player. Every other type uses the
               // constant-acceleration step: speed gains rate * 50 / 1000, and the tick
               // displacement adds rate * 50 * 50 / 2 / 1000000 on top of the scaled speed. For
               // the largest thrust set here (192000), the product 480000000 still fits in an int.
               if (obj.type == 0) {
                  GameCanvas.player.integrateMotion();
               } else {
                  if (obj.turnRate != 0) {
                     obj.accelerate(obj.turnRate);
                     obj.velX = GameCanvas.mulFixed(obj.speedX, 12) + (obj.turnRate * 50 * 50 >> 1) / 1000 / 1000;
                  } else {
                     obj.velX = GameCanvas.mulFixed(obj.speedX, 12);
                  }

                  if (obj.thrust != 0) {
                     obj.speedY += obj.thrust * 50 / 1000;
                     obj.velY = GameCanvas.mulFixed(obj.speedY, 12) + (obj.thrust * 50 * 50 >> 1) / 1000 / 1000;
                  } else {
                     obj.velY = GameCanvas.mulFixed(obj.speedY, 12);
                  }
               }

               // Adds only the change in the animation root offset since offsetX/offsetY were
               // stored, so motion built into the animation frames moves the object once.
               if (obj.hasFlag(256)) {
                  obj.velX += (obj.getAnimX() << 8) - obj.offsetX;
                  obj.velY += (obj.getAnimY() << 8) - obj.offsetY;
               }

               // Rebuilds the world box widened toward the step, so the collision pass sees the
               // whole swept area.
               obj.updateWorldBounds(obj.velX, obj.velY, false);
            }

            // hasFlag is true if either bit of 17408 (16384 or 1024) is set; these are the bits
            // that classifyInteraction tests. recordPrevious must come first because it empties
            // the shared queue and shifts this tick's contact into the last* fields.
            // processPendingHits returns false on every path, so the loop body runs once.
            if (obj.hasFlag(17408) && !obj.hasFlag(2048) && obj.depth < 200) {
               System.arraycopy(obj.worldBounds, 0, sweepRect, 0, obj.worldBounds.length);
               obj.recordPrevious();

               boolean moved;
               do {
                  obj.resolveCollisions();
                  moved = obj.processPendingHits();
               } while(moved);
            }

            // Adds velX/velY, as left by collision handling, to the position.
            if (obj.depth < 10000) {
               obj.applyMovement();
            }

            if (obj.depth < 10001) {
               obj.updateAI();
            }

            if (obj.animation != null) {
               obj.updateAnimation();
            }
         }
      }

   }

   /**
    * Draws list 4 in priority order and skips type 51. Positions are rounded to the nearest pixel
    * by adding 128 before the shift, so fixedX 1407 gives (1535 >> 8) = 5 px. For flag-256 objects
    * the stored animation offset is subtracted, so the drawn origin excludes the frame offset
    * already folded into the position.
    */
   static void updateSpritePositions(int delta) {
      for(GameObject obj = listHeads[4]; obj != null; obj = obj.nextInList[4]) {
         if (obj.type != 51 && obj.animation != null) {
            int dx = (obj.fixedX + 128 >> 8) - GameCanvas.camX;
            int dy = (obj.fixedY + 128 >> 8) - GameCanvas.camY;
            if (obj.hasFlag(256)) {
               dx -= obj.offsetX + 128 >> 8;
               dy -= obj.offsetY + 128 >> 8;
            }

            if (obj.type != 13) {
               obj.animation.posX = dx;
               obj.animation.posY = dy;
            } else {
               obj.animation.posX = dx + obj.definition[10];
               obj.animation.posY = dy;
            }

            // applyOffset later reads this screen position.
            obj.clampX = dx;
            obj.clampY = dy;
            obj.animation.draw();
         }
      }

   }

   /**
    * Empties all five lists. removeFromList clears each object's links and queued flags.
    */
   static void clearAll() {
      for(int i = 0; i < 5; ++i) {
         removeAll(i);
      }

   }

   /**
    * Keeps unlinking the head, because each removal moves the head on to the next object.
    */
   static void removeAll(int list) {
      while(listHeads[list] != null) {
         listHeads[list].removeFromList(list);
      }

   }

   /**
    * Inserts before the first object whose key is greater than or equal to the new one, so a new
    * object goes ahead of existing ones with the same priority or depth. queued is set but never
    * checked, so callers must not add an object that is already linked at that index.
    */
   static void addToList(GameObject obj, int list) {
      obj.queued[list] = true;
      GameObject prev = null;

      GameObject next;
      // list 4 is ordered by priority, list 3 by depth, the others append at the end
      for(next = listHeads[list]; next != null && (list == 4 ? obj.priority > next.priority : list != 3 || obj.depth > next.depth); next = next.nextInList[list]) {
         prev = next;
      }

      obj.prevInList[list] = prev;
      obj.nextInList[list] = next;
      if (prev == null) {
         listHeads[list] = obj;
      } else {
         prev.nextInList[list] = obj;
      }

      if (next != null) {
         next.prevInList[list] = obj;
      }

   }

   /**
    * Patches the neighbours around this object and moves the list head when there is no
    * predecessor, then clears its own links. Because a null prevInList is read as being the head,
    * call it only for an object linked into that list.
    */
   final void removeFromList(int list) {
      if (this.prevInList[list] != null) {
         this.prevInList[list].nextInList[list] = this.nextInList[list];
      } else {
         listHeads[list] = this.nextInList[list];
      }

      if (this.nextInList[list] != null) {
         this.nextInList[list].prevInList[list] = this.prevInList[list];
      }

      this.queued[list] = false;
      this.nextInList[list] = null;
      this.prevInList[list] = null;
   }

   /**
    * Searches list 1 by id (definition[1]). The first match wins, null is returned when none
    * match, and the second argument is ignored.
    */
   private static GameObject findById(int id, int unused) {
      GameObject obj = listHeads[1];

      do {
         if (obj == null) {
            return null;
         }

         if (obj.id == id) {
            return obj;
         }

         obj = obj.nextInList[1];
      } while(true);
   }

   /**
    * Loads the object from a level data row: the id from [1], the pixel position from [2] and [3]
    * shifted into fixed units, and the flags from [4]. Type 0 with [7] equal to 0 takes the camera
    * focus. Type-13 areas take their size from [6] and [7] and get no animation. Their bounds[0]
    * and bounds[1] hold the position until refreshBounds resets them to 0.
    */
   public final void configure(int type, short[] data) {
      this.type = type;
      this.definition = data;
      this.id = this.definition[1];
      this.fixedX = this.definition[2] << 8;
      this.fixedY = this.definition[3] << 8;
      this.flags = this.definition[4];
      this.offsetX = 0;
      this.offsetY = 0;
      switch(this.type) {
      case 0:
         if (this.definition[7] == 0) {
            GameCanvas.setCameraFocus(this, true);
         }
         break;
      case 13:
         this.bounds[0] = this.fixedX;
         this.bounds[1] = this.fixedY;
         this.bounds[2] = this.definition[6] << 8;
         this.bounds[3] = this.definition[7] << 8;
         return;
      }

      this.createAnimation();
   }

   /**
    * Maps the type to a sprite through GameCanvas.keyToAction. A type beyond that table, a
    * negative entry or an empty sprite slot leaves animation unchanged, but the slot's bit in
    * spriteLoadMask is set whenever the entry is non-negative. The low three bits of definition[4]
    * seed zOrder, and isFacingLeft reads bit 0 of zOrder as the facing.
    */
   final Animation createAnimation() {
      short idx = -1;
      Animation anim = null;
      if (this.type < GameCanvas.keyToAction.length) {
         idx = GameCanvas.keyToAction[this.type];
      }

      if (idx >= 0) {
         anim = GameCanvas.sprites[idx];
         GameCanvas.spriteLoadMask |= 1 << idx;
      }

      if (anim != null) {
         this.animation = new TileMap(anim, this.fixedX + 128 >> 8, this.fixedY + 128 >> 8);
         this.animation.zOrder = this.definition[4] & 7;
         // Rows longer than six entries carry the first sequence in definition[6].
         if (this.definition.length > 6 && this.animation != null) {
            this.animation.setSequence(this.definition[6], -1);
         }
      }

      return anim;
   }

   /**
    * Bit 33554432 marks list-3 membership (activate sets the bit and links together), so only
    * active objects are unlinked. With true, the object is also marked with bit 67108864, loses
    * bit 128, and if its sign bit is set it is handed to GameCanvas.releaseObject. The takeHit
    * calls with kinds 7 and 8 do nothing in this class.
    */
   final void deactivate(boolean keepLinks) {
      if ((this.flags & 33554432) != 0) {
         this.takeHit(this, 7, 0, 0, 0);
         this.removeFromList(3);
      }

      if (keepLinks) {
         this.flags |= 67108864;
         this.flags &= -129;
         this.takeHit(this, 8, 0, 0, 0);
         if ((this.flags & Integer.MIN_VALUE) != 0) {
            GameCanvas.releaseObject(this);
         }
      }

      this.flags &= -33554433;
   }

   /**
    * Moves the screen position down by step on both axes without passing centreX/centreY, then
    * converts it back to world fixed units by adding the camera. Flag-256 objects get their
    * animation offset added back. For example, clampX 100, centreX 90 and step 4 give 96; with
    * camX 200 the new fixedX is (96 + 200) << 8 = 75776.
    */
   public final void applyOffset(int centreX, int centreY, int step) {
      this.clampX -= step;
      if (this.clampX <= centreX) {
         this.clampX = centreX;
      }

      this.clampY -= step;
      if (this.clampY <= centreY) {
         this.clampY = centreY;
      }

      int px = this.clampX;
      int py = this.clampY;
      if (this.hasFlag(256)) {
         px += this.offsetX + 128 >> 8;
         py += this.offsetY + 128 >> 8;
      }

      this.fixedX = (px + GameCanvas.camX) << 8;
      this.fixedY = (py + GameCanvas.camY) << 8;
   }

   /**
    * Does nothing while bit 33554432 (already active) or bit 134217728 is set. Otherwise it links
    * into list 3 by depth and clears bit 67108864, the bit that deactivate(true) sets, so a
    * removed object can be brought back. For flag-1024 objects it also clears bit 32. Kind 6 in
    * takeHit has no effect in this class.
    */
   final void activate() {
      if ((this.flags & 167772160) == 0) {
         this.flags |= 33554432;
         this.flags &= -67108865;
         addToList(this, 3);
         if ((this.flags & 1024) != 0) {
            this.flags &= -33;
         }

         this.takeHit(this, 6, 0, 0, 0);
      }

   }

   /**
    * Per-type behaviour for active objects. Most cases first handle contact with
    * GameCanvas.player, then turn to face the player and choose speeds for the next physics step
    * from a small state machine. Decisions that would otherwise repeat every tick are throttled by
    * lastActionTime in milliseconds. setState looks up the new state's stateTable row and, for
    * state -2, deactivates the object.
    */
   void updateAI() {
      // All AI is frozen while GameCanvas.shakeTicks is positive.
      if (GameCanvas.shakeTicks <= 0) {
         if ((this.flags & 33554432) != 0) {
            this.tickTimers();
            switch(this.type) {
            // Shooting walker. speedX is zeroed each tick, so only the branch taken below sets a
            // walking speed. far means more than 32 px (8192) of vertical separation.
            case 1: {
               GameObject self = this;
               // Contact with the player deals damage only on ticks where Player.isBlinkFrame() is
               // true.
               if (this.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  if (GameCanvas.player.pendingAction != 0) {
                     GameCanvas.player.resetPose();
                  }

                  if (Player.isBlinkFrame()) {
                     GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                  }
               }

               self.faceTarget();
               self.speedX = 0;
               boolean far = Math.abs(self.fixedY - GameCanvas.player.fixedY) > 8192;
               boolean inView = GameCanvas.overlapsView(self.toWorldBounds(self.bounds));
               switch(self.state) {
               case -2:
                  GameCanvas.removeActiveId(self.id);
                  break;
               case 0:
                  // Every 700 ms: if the player is in view and within 32 px vertically, it goes to
                  // state 5 and fires from 14 px ahead (3584) and 24 px up (6144). If the player
                  // is in view but far, it waits unless the player stands on something. In that
                  // case, and whenever the player is out of view, it may start patrolling.
                  if (System.currentTimeMillis() - self.lastActionTime > 700L) {
                     if (inView && (!far || !GameCanvas.player.hasBlocker())) {
                        if (inView && !far) {
                           self.setState(5);
                           self.spawnProjectile(0, 90, self.fixedX + (self.isFacingLeft() ? -3584 : 3584), self.fixedY - 6144);
                        }
                     } else {
                        // Patrolling starts only when standing on the same support as the player,
                        // and only if the point 13 px (3328) ahead lies within the span from
                        // computePatrolSpan.
                        if (self.lastBlockingId != GameCanvas.player.lastBlockingId) {
                           break;
                        }

                        self.probeOffset = self.isFacingLeft() ? -3328 : 3328;
                        if (self.minX == 999999 && self.maxX == -999999) {
                           self.computePatrolSpan();
                        }

                        if (self.probeOffset + self.fixedX > self.minX && self.probeOffset + self.fixedX < self.maxX) {
                           self.setState(1);
                        }
                     }

                     self.lastActionTime = System.currentTimeMillis();
                  }
                  break;
               case 1:
                  self.probeOffset = self.isFacingLeft() ? -3328 : 3328;
                  // Walking stops when the player comes into view or the next probe point would
                  // leave the patrol span. Otherwise it walks at 12800 toward its facing side.
                  if (inView || self.probeOffset + self.fixedX < self.minX || self.probeOffset + self.fixedX > self.maxX) {
                     self.speedX = 0;
                     self.setState(0);
                     self.lastActionTime = System.currentTimeMillis();
                  } else {
                     self.speedX = self.isFacingLeft() ? -12800 : 12800;
                  }
                  break;
               case 2:
                  // After 700 ms in state 2 it either fires lower (16 px up, 4096) at a visible,
                  // near player who stands on something, or goes to state 3 with height set to 29
                  // and the hit box rebuilt.
                  if (System.currentTimeMillis() - self.lastActionTime > 700L) {
                     if (inView && GameCanvas.player.hasBlocker() && !far) {
                        self.setState(6);
                        self.spawnProjectile(0, 90, self.fixedX + (self.isFacingLeft() ? -3584 : 3584), self.fixedY - 4096);
                     } else {
                        self.setState(3);
                        self.height = 29;
                        self.computeHitBox(self.bounds);
                     }

                     self.lastActionTime = System.currentTimeMillis();
                  }
                  break;
               case 5:
               case 6:
                  // States 5 and 6 play the shot sound on every tick they last.
                  GameCanvas.playSound(5);
               }
               break;
            }
            // Multi-stage shooter. While in state 0 it sets allowAction to false, which blocks the
            // type-13 level-select areas until its setState(-2) sets it back to true.
            case 2: {
               if (this.state != 20 && this.state != -2 && this.state != 8 && this.state != 9 && intersects(this.toWorldBounds(this.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  GameCanvas.player.takeHit(this, 0, 0, 0, this.damage);
               }

               this.faceTarget();
               switch(this.state) {
               case 0:
                  allowAction = false;
                  // The first visit, while lastActionTime is still 0, turns on the flag-4096
                  // thrust and finds the patrol span. If nothing holds GameCanvas.target yet and
                  // the object is on camera, it claims the target and copies map limits from the
                  // area that GameCanvas.findObject(23) returns. The idle clock starts only once
                  // some object holds the target; after 3 s it moves on to state 8.
                  if (this.lastActionTime == 0L) {
                     this.addFlag(4096);
                     if (this.minX == 999999 && this.maxX == -999999) {
                        this.computePatrolSpan();
                     }

                     if (GameCanvas.target == null && !this.isOutsideCamera(0)) {
                        GameCanvas.target = this;
                        GameObject area = GameCanvas.findObject(23);
                        GameCanvas.mapLeft = area.definition[2];
                        GameCanvas.mapRight = GameCanvas.mapLeft + area.definition[5];
                        GameCanvas.mapTop = area.definition[3];
                        GameCanvas.mapBottom = GameCanvas.mapTop + area.definition[6];
                     }

                     if (GameCanvas.target != null) {
                        this.lastActionTime = System.currentTimeMillis();
                     }
                  } else if (System.currentTimeMillis() - this.lastActionTime >= 3000L) {
                     this.setState(8);
                     this.lastActionTime = System.currentTimeMillis();
                  }
                  break;
               case 6:
                  if (this.animation.isFinished()) {
                     if (GameCanvas.random.nextInt() % 2 == 0) {
                        this.spawnProjectile(7, 95, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 5120);
                     } else {
                        this.spawnProjectile(7, 85, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 5120);
                     }

                     this.setState(0);
                  }
                  break;
               case 7:
                  if (this.animation.isFinished()) {
                     this.spawnProjectile(7, 90, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 7680);
                     this.spawnProjectile(7, 90, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 5120);
                     this.spawnProjectile(7, 90, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 2560);
                     this.setState(0);
                  }
                  break;
               case 8:
                  if (this.animation.isFinished()) {
                     this.addFlag(4096);
                  }

                  // Once state 8 has lasted 3 s the object relocates within its span; distA and
                  // distB are the player's distances to each end. In the random branch it jumps to
                  // the end farther from the player (16 px in) and 45 px up (11520) with thrust
                  // removed, so state 9 later leads to state 10. Otherwise it is placed at a
                  // random x on the player's roomier side, at least 30 px (7680) from the player
                  // on the left or 46 px (11776) on the right.
                  if (System.currentTimeMillis() - this.lastActionTime >= 3000L) {
                     this.setState(9);
                     this.lastActionTime = System.currentTimeMillis();
                     int distA = Math.abs(GameCanvas.player.fixedX - this.minX);
                     int distB = Math.abs(GameCanvas.player.fixedX - this.maxX);
                     if (GameCanvas.random.nextInt() % 3 == 2) {
                        this.fixedX = distA > distB ? this.minX + 4096 : this.maxX - 4096;
                        this.fixedY -= 11520;
                        this.removeFlag(4096);
                        this.thrust = 0;
                     } else if (distA > distB) {
                        this.fixedX = GameCanvas.randomRange(this.minX + 2048, GameCanvas.player.fixedX - 7680);
                     } else {
                        this.fixedX = GameCanvas.randomRange(GameCanvas.player.fixedX + 7680 + 4096, this.maxX - 2048);
                     }
                  }
                  break;
               case 9:
                  // After the animation, state 10 is chosen while airborne (flag 4096 cleared);
                  // otherwise state 6 or 7 is chosen at random.
                  if (this.animation.isFinished()) {
                     if (!this.hasFlag(4096)) {
                        this.setState(10);
                     } else if (GameCanvas.random.nextInt() % 2 == 0) {
                        this.setState(6);
                     } else {
                        this.setState(7);
                     }

                     this.lastActionTime = System.currentTimeMillis();
                  }
                  break;
               case 10:
                  if (this.animation.isFinished()) {
                     // Three shots fanned at 115, 135 and 165 degrees, fired from 20 px ahead and
                     // 20 px up.
                     this.spawnProjectile(7, 115, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 5120);
                     this.spawnProjectile(7, 135, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 5120);
                     this.spawnProjectile(7, 165, this.fixedX + (this.isFacingLeft() ? -5120 : 5120), this.fixedY - 5120);
                     this.setState(0);
                  }
               }
               break;
            }
            // Chaser that explodes on touch: contact moves it to state 20, and otherwise it steers
            // at 8533 toward the player. Vertically it aims at the player's fixedY plus half of
            // bounds[1]. bounds[1] is the negative top offset, so the aim point is half the
            // player's height above the feet, with a one-pixel (256) dead band.
            case 3: {
               GameObject self = this;
               if (this.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  self.setState(20);
               }

               self.faceTarget();
               self.speedY = 0;
               self.speedX = 0;
               switch(self.state) {
               case 0:
                  if (self.fixedX != GameCanvas.player.fixedX) {
                     self.speedX = self.isFacingLeft() ? -8533 : 8533;
                  }

                  if (self.fixedY < GameCanvas.player.fixedY + (GameCanvas.player.bounds[1] >> 1)) {
                     self.speedY = 8533;
                  } else if (self.fixedY - 256 > GameCanvas.player.fixedY + (GameCanvas.player.bounds[1] >> 1)) {
                     self.speedY = -8533;
                  }
                  break;
               case 20:
                  // State 20 swaps to GameCanvas.sprites[8] on its first tick, then deals its
                  // damage while on frame 0 with health left, and removes itself through state -2
                  // when the animation ends.
                  if (self.animation.animation != GameCanvas.sprites[8]) {
                     self.animation.setAnimation(GameCanvas.sprites[8]);
                  } else if (self.animation.frame == 0 && self.health > 0) {
                     GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                  } else if (self.animation.isFinished()) {
                     self.setState(-2);
                  }
               }
               break;
            }
            // Short-range melee walker; far means more than 18 px (4608) apart horizontally.
            case 4: {
               GameObject self = this;
               if (this.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
               }

               self.faceTarget();
               self.speedX = 0;
               boolean far = Math.abs(self.fixedX - GameCanvas.player.fixedX) > 4608;
               switch(self.state) {
               case 0:
                  if (!far) {
                     // When near, every 700 ms it tests a box reaching 18 px to either side, 18 px
                     // up and 2 px below its feet, and attacks (state 2) if the player overlaps
                     // that box.
                     if (System.currentTimeMillis() - self.lastActionTime > 700L) {
                        hitRect[0] = self.fixedX - 4608;
                        hitRect[1] = self.fixedY - 4608;
                        hitRect[2] = self.fixedX + 4608;
                        hitRect[3] = self.fixedY + 512;
                        if (intersects(hitRect, GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                           self.setState(2);
                           self.lastActionTime = System.currentTimeMillis();
                        }
                     }
                  } else if (self.lastBlockingId == GameCanvas.player.lastBlockingId) {
                     if (self.minX == 999999 && self.maxX == -999999) {
                        self.computePatrolSpan();
                     }

                     self.probeOffset = self.isFacingLeft() ? -3328 : 3328;
                     if (self.probeOffset + self.fixedX >= self.minX && self.probeOffset + self.fixedX <= self.maxX) {
                        self.setState(1);
                     }
                  }
                  break;
               case 1:
                  self.probeOffset = self.isFacingLeft() ? -3328 : 3328;
                  if (!far || self.probeOffset + self.fixedX < self.minX || self.probeOffset + self.fixedX > self.maxX) {
                     self.setState(0);
                  } else {
                     self.speedX = self.isFacingLeft() ? -4352 : 4352;
                  }
                  break;
               case 2:
                  // Damage is checked with the same attack box on each tick the animation is on
                  // its second-to-last frame.
                  if (self.animation.frame == self.animation.frameCount() - 2) {
                     hitRect[0] = self.fixedX - 4608;
                     hitRect[1] = self.fixedY - 4608;
                     hitRect[2] = self.fixedX + 4608;
                     hitRect[3] = self.fixedY + 512;
                     if (intersects(hitRect, GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                        GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                     }
                  }
               }
               break;
            }
            // Pickup: touching it heals 50 and sets state 2 directly, without setState. The
            // following tick deactivates it.
            case 6: {
               GameObject self = this;
               if (this.state == 0) {
                  if (intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                     GameCanvas.player.changeHealth(50);
                     self.state = 2;
                  }
               } else if (self.state == 2) {
                  self.deactivate(true);
               }
               break;
            }
            // Heavy melee chaser. The contact box's top is moved 2 px down (512) for the touch
            // test and restored straight after.
            case 9: {
               GameObject self = this;
               int savedTop = this.bounds[1];
               self.bounds[1] += 512;
               if (self.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  if (GameCanvas.player.pendingAction != 0) {
                     GameCanvas.player.resetPose();
                  }

                  if (Player.isBlinkFrame()) {
                     GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                  }
               }

               self.bounds[1] = savedTop;
               self.faceTarget();
               self.speedY = 0;
               self.speedX = 0;
               boolean farX = Math.abs(self.fixedX - GameCanvas.player.fixedX) > 7680;
               boolean farY = Math.abs(self.fixedY - GameCanvas.player.fixedY) > 7680 || Math.abs(self.fixedY - GameCanvas.player.fixedY) > 344;
               // farY is already true once the vertical gap exceeds 344 fixed units, so in effect
               // far means more than 30 px apart in x or about 1.3 px in y.
               boolean far = farX | farY;
               switch(self.state) {
               case 0:
                  if (far) {
                     self.setState(1);
                  } else if (System.currentTimeMillis() - self.lastActionTime > 1500L) {
                     hitRect[0] = self.fixedX - 7680;
                     hitRect[1] = self.fixedY - 7680;
                     hitRect[2] = self.fixedX + 7680;
                     hitRect[3] = self.fixedY + 512;
                     if (intersects(hitRect, GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                        self.setState(2);
                        self.lastActionTime = System.currentTimeMillis();
                     }
                  }
                  break;
               case 1:
                  // While chasing, an escape move in progress takes priority. Otherwise it closes
                  // the vertical gap first and moves horizontally only when level with the player.
                  if (far) {
                     if (stuckCount > 0) {
                        --stuckCount;
                        self.speedX = escapeDx;
                        self.speedY = escapeDy;
                     } else if (farY) {
                        if (self.fixedY > GameCanvas.player.fixedY) {
                           self.speedY = -8533;
                        } else {
                           self.speedY = 8533;
                        }

                        // no vertical progress since last tick: move diagonally for a while
                        if (lastStuckY == self.fixedY) {
                           // The escape lasts 15 ticks and heads diagonally toward the player's
                           // side on both axes. Because these fields are static, every type-9
                           // object shares one escape.
                           stuckCount = 15;
                           escapeDx = -8533;
                           if (self.fixedX < GameCanvas.player.fixedX) {
                              escapeDx = 8533;
                           }

                           escapeDy = -8533;
                           if (self.fixedY < GameCanvas.player.fixedY) {
                              escapeDy = 8533;
                           }
                        }

                        lastStuckY = self.fixedY;
                     } else if (self.fixedX != GameCanvas.player.fixedX) {
                        self.speedX = self.isFacingLeft() ? -8533 : 8533;
                     }
                  } else {
                     self.setState(0);
                  }
                  break;
               case 2:
                  if (self.animation.frame == self.animation.frameCount() - 2) {
                     hitRect[0] = self.fixedX - 7680;
                     hitRect[1] = self.fixedY - 7680;
                     hitRect[2] = self.fixedX + 7680;
                     hitRect[3] = self.fixedY + 512;
                     if (intersects(hitRect, GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                        GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                     }
                  }
                  break;
               case 20:
                  GameCanvas.removeActiveId(self.id);
               }
               break;
            }
            // Flying shooter. aligned means a vertical gap under 8 px when the player is above, or
            // under 16 px when below. Every 1700 ms while in view it shoots (state 2) if aligned,
            // or moves to line up (state 1) if not.
            case 10: {
               GameObject self = this;
               if (this.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  if (GameCanvas.player.pendingAction != 0) {
                     GameCanvas.player.resetPose();
                  }

                  if (Player.isBlinkFrame()) {
                     GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                  }
               }

               self.faceTarget();
               self.speedY = 0;
               self.speedX = 0;
               boolean aligned = Math.abs(self.fixedY - GameCanvas.player.fixedY) < (GameCanvas.player.fixedY < self.fixedY ? 2048 : 4096);
               boolean inView = GameCanvas.overlapsView(self.toWorldBounds(self.bounds));
               switch(self.state) {
               case 0:
                  if (System.currentTimeMillis() - self.lastActionTime > 1700L) {
                     if (inView) {
                        if (aligned) {
                           self.setState(2);
                        } else {
                           self.setState(1);
                        }
                     }

                     self.lastActionTime = System.currentTimeMillis();
                  }
                  break;
               case 1:
                  if (inView) {
                     if (!aligned) {
                        if (self.fixedX != GameCanvas.player.fixedX) {
                           self.speedX = self.isFacingLeft() ? -5120 : 5120;
                        }

                        if (self.fixedY < GameCanvas.player.fixedY + (GameCanvas.player.bounds[1] >> 1)) {
                           self.speedY = 5120;
                        } else if (self.fixedY - 256 > GameCanvas.player.fixedY + (GameCanvas.player.bounds[1] >> 1)) {
                           self.speedY = -5120;
                        }
                     } else {
                        self.setState(0);
                     }
                  } else {
                     self.setState(0);
                  }
                  break;
               case 2:
                  // Fires once from 14 px ahead and 5 px up on the tick after state 2 was set,
                  // then returns to state 0.
                  self.spawnProjectile(0, 90, self.fixedX + (self.isFacingLeft() ? -3584 : 3584), self.fixedY - 1280);
                  self.setState(0);
                  GameCanvas.playSound(5);
                  break;
               case 20:
                  GameCanvas.removeActiveId(self.id);
               }
               break;
            }
            // Collectible: on touch it counts into GameCanvas.stats[1] and is removed.
            case 11: {
               GameObject self = this;
               if (this.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  self.setState(-2);
                  GameCanvas.stats[1]++;
                  self.deactivate(true);
               }
               break;
            }
            // Trigger areas; definition[8] selects the behaviour. toWorldBounds writes into
            // screenBounds, so a later read of screenBounds in the same case sees the area box
            // that was just computed.
            case 13: {
               GameObject self = this;
               switch(this.definition[8]) {
               case 0:
                  // Exit: fires only when nextId is 0; it then resets nextId to -1 and requests
                  // screen 19 with a pause.
                  if (pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds)) && nextId == 0) {
                     nextId = -1;
                     GameCanvas.pauseRequested = true;
                     GameCanvas.requestScreen(19);
                  }
                  break;
               case 2:
                  // Fires for player state 116, or state 3 unless it was entered from 115, when
                  // collidesWith reports contact. The hit carries the area's left or right edge,
                  // chosen by definition[9], and its top edge.
                  if (GameCanvas.player.state != 116 && (GameCanvas.player.state != 3 || GameCanvas.player.previousState == 115) || !GameCanvas.player.collidesWith(self.toWorldBounds(self.bounds), self.definition[9] == 0, true)) {
                     break;
                  }

                  GameCanvas.player.takeHit(self, 30, self.screenBounds[self.definition[9] == 0 ? 0 : 2], self.screenBounds[1], self.definition[9]);
                  break;
               case 4:
                  if (pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds))) {
                     GameCanvas.player.takeHit(self, 33, 0, self.screenBounds[1], 0);
                  }
                  break;
               case 17:
                  // While the player is inside, it shows sequence definition[9] from a sprites[7]
                  // map created on first use. Once the player has been inside at least once,
                  // leaving removes the area.
                  if (!pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds))) {
                     if (self.animation != null) {
                        self.animation.setSequence(-1, -1);
                     }

                     if (self.lastTouchTime > 0L) {
                        self.deactivate(true);
                     }
                  } else {
                     if (self.animation == null) {
                        self.animation = new TileMap(GameCanvas.sprites[7], 0, 0);
                     }

                     self.lastTouchTime = System.currentTimeMillis();
                     self.animation.setSequence(self.definition[9], -1);
                  }
                  break;
               case 18:
                  if (pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds))) {
                     self.setState(-2);
                  }
                  break;
               case 19:
                  self.addFlag(128);
                  pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds));
                  break;
               case 20:
                  // Door, which needs selectionAllowed. It records definition[5] as the next gate
                  // id, switches the level view to definition[9] and the camera to definition[10],
                  // and saves. It sets shakeTicks to 10, which freezes updateAI for those ticks.
                  // Reaching the level's start id sets restartLevel.
                  if (pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds)) && selectionAllowed) {
                     if (self.definition[5] != 0) {
                        lastId = nextId = self.definition[5];
                     }

                     GameCanvas.setupLevelView(self.definition[9]);
                     GameCanvas.followObject(self.definition[10]);
                     GameCanvas.saveProgress(self.definition[9], self.definition[10]);
                     GameCanvas.shakeTicks = 10;
                     if (GameCanvas.levelStartIds[GameCanvas.levelIndex] == self.definition[9]) {
                        GameCanvas.restartLevel = true;
                     }

                     GameCanvas.levelId = self.definition[9];
                     self.deactivate(true);
                  }
                  break;
               case 21:
                  // Active only while allowAction holds. levelIndex and definition[9] pick a
                  // currentLevel/levelTotal pair, and currentLevel is then incremented, so
                  // levelIndex 0 with definition[9] 0 gives currentLevel 103 and levelTotal 107. A
                  // levelIndex outside 0 to 5 only increments the existing value.
                  if (allowAction && pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds))) {
                     switch(GameCanvas.levelIndex) {
                     case 0:
                        if (self.definition[9] == 0) {
                           GameCanvas.currentLevel = 102;
                           GameCanvas.levelTotal = 107;
                        } else {
                           GameCanvas.currentLevel = 107;
                           GameCanvas.levelTotal = 111;
                        }
                        break;
                     case 1:
                        if (self.definition[9] == 0) {
                           GameCanvas.currentLevel = 111;
                           GameCanvas.levelTotal = 115;
                        } else {
                           GameCanvas.currentLevel = 115;
                           GameCanvas.levelTotal = 117;
                        }
                        break;
                     case 2:
                        if (self.definition[9] == 0) {
                           GameCanvas.currentLevel = 117;
                           GameCanvas.levelTotal = 121;
                        } else {
                           GameCanvas.currentLevel = 121;
                           GameCanvas.levelTotal = 125;
                        }
                        break;
                     case 3:
                        if (self.definition[9] == 0) {
                           GameCanvas.currentLevel = 125;
                           GameCanvas.levelTotal = 130;
                        } else {
                           GameCanvas.currentLevel = 130;
                           GameCanvas.levelTotal = 135;
                        }
                        break;
                     case 4:
                        if (self.definition[9] == 0) {
                           GameCanvas.currentLevel = 135;
                           GameCanvas.levelTotal = 138;
                        } else {
                           GameCanvas.currentLevel = 138;
                           GameCanvas.levelTotal = 144;
                        }
                        break;
                     case 5:
                        if (self.definition[9] == 0) {
                           GameCanvas.currentLevel = 144;
                           GameCanvas.levelTotal = 147;
                        } else {
                           GameCanvas.currentLevel = 147;
                           GameCanvas.levelTotal = 150;
                        }
                     }

                     ++GameCanvas.currentLevel;
                     GameCanvas.requestScreen(12);
                     heldId = self.id;
                  }
                  break;
               case 22: {
                  // Gate: matches when its id equals nextId, or when nextId is -1 and
                  // definition[9] is 999.
                  boolean found = false;
                  if (nextId == -1) {
                     if (self.definition[9] == 999) {
                        found = true;
                     }
                  } else if (nextId == self.definition[1]) {
                     found = true;
                  }

                  if (found) {
                     pendingTarget = self;
                     boolean result;
                     // While GameCanvas.isListEmpty() is false the gate keeps waiting. Otherwise
                     // it clears the active ids and activates every eligible list-1 object whose
                     // origin lies in the area: types other than 0, 11, 12, 13, 14, 16, 17 and 50,
                     // with none of bits 8, 67108864 or 134217728. activated becomes true even for
                     // an object that is already active, so the gate opens only once every
                     // eligible object inside has been removed.
                     if (!GameCanvas.isListEmpty()) {
                        result = true;
                     } else {
                        GameCanvas.clearActiveIds();
                        boolean activated = false;
                        GameObject cand = listHeads[1];
                        GameObject tgt = pendingTarget;

                        while(cand != null) {
                           GameObject nextCand = cand.nextInList[1];
                           if ((cand.flags & 201326600) == 0 && cand.type != 12 && cand.type != 13 && cand.type != 0 && cand.type != 50 && cand.type != 14 && cand.type != 17 && cand.type != 16 && cand.type != 11) {
                              if (pointInRect(cand.fixedX, cand.fixedY, tgt.toWorldBounds(tgt.bounds))) {
                                 if (cand.state != 20) {
                                    GameCanvas.addActiveId(cand.id);
                                 }

                                 cand.activate();
                                 activated = true;
                              }
                           }

                           cand = nextCand;
                        }

                        result = activated;
                     }

                     // With nothing left to activate, the gate passes nextId on to definition[10],
                     // allows doors when definition[4] is 1, and removes itself.
                     if (!result) {
                        nextId = self.definition[10];
                        selectionAllowed = self.definition[4] == 1;
                        self.deactivate(true);
                        pendingTarget = null;
                     }
                  }
                  break;
               }
               case 23:
                  // Fires when the player is inside and no more than 10 px (2560) left of the
                  // area's right edge; screenBounds[2] was just filled by the pointInRect
                  // argument. It activates every type-18 object whose origin lies in the area,
                  // then removes itself.
                  if (pointInRect(GameCanvas.player.fixedX, GameCanvas.player.fixedY, self.toWorldBounds(self.bounds)) && self.screenBounds[2] - GameCanvas.player.fixedX <= 2560) {
                     GameObject obj = self;

                     GameObject nextObj;
                     for(GameObject cand = listHeads[1]; cand != null; cand = nextObj) {
                        nextObj = cand.nextInList[1];
                        if (cand.type == 18 && pointInRect(cand.fixedX, cand.fixedY, obj.toWorldBounds(obj.bounds))) {
                           cand.activate();
                        }
                     }

                     self.deactivate(true);
                  }
               }
               break;
            }
            // Full heal: sets health to maxHealth and copies it into savedHealth.
            case 16: {
               GameObject self = this;
               if (this.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  self.setState(-2);
                  GameCanvas.player.health = GameCanvas.player.maxHealth;
                  if (GameCanvas.player.health > GameCanvas.player.maxHealth) {
                     GameCanvas.player.health = GameCanvas.player.maxHealth;
                  }

                  GameCanvas.player.savedHealth = GameCanvas.player.health;
                  self.deactivate(true);
               }
               break;
            }
            // Off-screen pointer. It scans list 1 for the active object nearest the player by |dx|
            // + |dy|, skipping types 0, 11, 12, 16, 17, 50 and 51 and objects with bit 67108864 or
            // 134217728. Type-13 areas are never chosen as nearest but are kept as fallbacks: the
            // gate matching nextId, a door matching nextId, and the last exit area in the list.
            case 17: {
               GameObject self = this;
               GameObject player = GameCanvas.player;
               int bestDist = 0;
               GameObject nearest = null;
               GameObject gateTrigger = null;
               GameObject exitTrigger = null;
               GameObject doorTrigger = null;

               for(GameObject cand = listHeads[1]; cand != null; cand = cand.nextInList[1]) {
                  int candType = cand.type;
                  if (candType != 0 && candType != 17 && candType != 12 && candType != 50 && candType != 51 && candType != 11 && candType != 16 && (cand.flags & 201326592) == 0) {
                     if (candType == 13) {
                        if (cand.definition[8] == 22) {
                           if (cand.id == nextId || nextId == -1 && cand.definition[9] == 999) {
                              gateTrigger = cand;
                           }
                        } else if (cand.definition[8] == 0) {
                           exitTrigger = cand;
                        } else if (cand.definition[8] == 20 && cand.id == nextId) {
                           doorTrigger = cand;
                        }
                     } else if ((cand.flags & 33554432) != 0) {
                        int dx = player.fixedX - cand.fixedX;
                        int dy = player.fixedY - cand.fixedY;
                        int dist = Math.abs(dx) + Math.abs(dy);
                        if (nearest == null) {
                           nearest = cand;
                           bestDist = dist;
                        } else if (dist < bestDist) {
                           bestDist = dist;
                           nearest = cand;
                        }
                     }
                  }
               }

               // Preference order: the nearest active object, then the gate, then the door, then
               // the exit.
               GameObject target = nearest == null ? (gateTrigger != null ? gateTrigger : (doorTrigger != null ? doorTrigger : exitTrigger)) : nearest;
               switch(self.state) {
               case 0:
                  if (target != null) {
                     self.state = 1;
                  }
                  break;
               case 1:
                  if (target != null) {
                     if (GameCanvas.overlapsView(target.toWorldBounds(target.bounds))) {
                        self.animation.setSequence(0, -1);
                        break;
                     }

                     // Places the pointer 30 px (7680) inside the camera edge toward the target,
                     // and dir picks sequence 1 to 8. For example, a target right of and above the
                     // view gives dir 2 at the top-right inset. Areas are aimed at their middle by
                     // adding half of bounds[2] or bounds[3]. The final clamps keep the pointer in
                     // view, with a top limit of 15 px (3840).
                     int tx = target.fixedX;
                     int ty = target.fixedY;
                     int left = GameCanvas.camBounds[0];
                     int right = GameCanvas.camBounds[2];
                     int top = GameCanvas.camBounds[1];
                     int bottom = GameCanvas.camBounds[3];
                     // arrow direction pointing to the off-screen target
                     int dir;
                     if (tx > right) {
                        dir = 3;
                        self.fixedX = GameCanvas.camBounds[2] - 7680;
                        self.fixedY = ty;
                        if (ty < top) {
                           dir = 2;
                           self.fixedY = GameCanvas.camBounds[1] + 7680;
                        } else if (ty > bottom) {
                           dir = 4;
                           self.fixedY = GameCanvas.camBounds[3] - 7680;
                        }
                     } else if (tx < left) {
                        dir = 7;
                        self.fixedX = GameCanvas.camBounds[0] + 7680;
                        self.fixedY = target.type == 13 ? ty + (target.bounds[3] >> 1) : ty;
                        if (ty < top) {
                           dir = 8;
                           self.fixedY = GameCanvas.camBounds[1] + 7680;
                        } else if (ty > bottom) {
                           dir = 6;
                           self.fixedY = GameCanvas.camBounds[3] - 7680;
                        }
                     } else {
                        dir = 1;
                        self.fixedX = target.type == 13 ? tx + (target.bounds[2] >> 1) : tx;
                        self.fixedY = GameCanvas.camBounds[1] + 7680;
                        if (ty > bottom) {
                           dir = 5;
                           self.fixedY = GameCanvas.camBounds[3] - 7680;
                        }
                     }

                     if (self.fixedX <= left) {
                        self.fixedX = GameCanvas.camBounds[0] + 7680;
                     }

                     if (self.fixedX >= right) {
                        self.fixedX = GameCanvas.camBounds[2] - 7680;
                     }

                     if (self.fixedY <= top + 3840) {
                        self.fixedY = GameCanvas.camBounds[1] + 7680;
                     }

                     if (self.fixedY >= bottom) {
                        self.fixedY = GameCanvas.camBounds[3] - 7680;
                     }

                     self.animation.setSequence(dir, -1);
                  } else {
                     self.state = 0;
                  }
               }
               break;
            }
            // Moves right at 76800 until it leaves the camera or hits the player; either event
            // removes it through state -2.
            case 18: {
               GameObject self = this;
               if (this.isOutsideCamera(0)) {
                  self.setState(-2);
               } else if (self.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                  GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                  self.setState(-2);
               } else {
                  self.speedX = 76800;
               }
               break;
            }
            // Charger. Contact only resets the player's pose, and damage comes from the state-5
            // swipe. far is not recomputed in state 5, so leaving state 5 depends on tickTimers
            // moving to the row's next state.
            case 19: {
               GameObject self = this;
               if (this.state != 20 && self.state != -2 && intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds)) && GameCanvas.player.pendingAction != 0) {
                  GameCanvas.player.resetPose();
               }

               self.faceTarget();
               self.speedX = 0;
               boolean far = false;
               if (self.state != 5) {
                  far = Math.abs(self.fixedX - GameCanvas.player.fixedX) > 7680;
               }

               boolean inView = GameCanvas.overlapsView(self.toWorldBounds(self.bounds));
               switch(self.state) {
               case -2:
                  GameCanvas.removeActiveId(self.id);
                  break;
               case 0:
                  // Every 500 ms: in view, it charges (state 1) when far or swipes (state 5) when
                  // near. Out of view, it charges only while standing on the same support as the
                  // player.
                  if (System.currentTimeMillis() - self.lastActionTime > 500L) {
                     if (inView && (!far || !GameCanvas.player.hasBlocker())) {
                        if (inView) {
                           if (far) {
                              self.setState(1);
                           } else {
                              self.setState(5);
                           }
                        }
                     } else {
                        if (self.lastBlockingId != GameCanvas.player.lastBlockingId) {
                           break;
                        }

                        if (far) {
                           self.setState(1);
                        }
                     }

                     self.lastActionTime = System.currentTimeMillis();
                  }
                  break;
               case 1:
                  if (!inView || far) {
                     self.speedX = self.isFacingLeft() ? -19200 : 19200;
                  } else {
                     self.speedX = 0;
                     self.setState(0);
                     self.lastActionTime = System.currentTimeMillis();
                  }
                  break;
               case 5:
                  if (far) {
                     self.setState(0);
                  } else {
                     // The hit box is grown by 16 px left, right and up for one test, then rebuilt
                     // from width and height.
                     self.bounds[0] -= 4096;
                     self.bounds[2] += 4096;
                     self.bounds[1] -= 4096;
                     if (intersects(self.toWorldBounds(self.bounds), GameCanvas.player.toWorldBounds(GameCanvas.player.bounds))) {
                        GameCanvas.player.takeHit(self, 0, 0, 0, self.damage);
                        GameCanvas.playSound(5);
                     }

                     self.computeHitBox(self.bounds);
                  }
               }
               break;
            }
            // Projectiles run their phase logic here instead of an enemy state machine.
            case 50:
               this.updatePhase();
            }

            // Counts down the timer that gates damage in takeHit.
            this.actionTimer -= 50;
         }
      }
   }

   /**
    * Advances age and timer by 50 per call. A state expires when its row's duration (column 2) is
    * non-zero and age reaches it, or, with no row or a zero duration, when the animation finishes.
    * Expiry switches to pendingState if set, otherwise to the row's next state in column 4 unless
    * that is -1. For example, a duration of 600 expires on the 12th call after setState reset age
    * to 0.
    */
   public final void tickTimers() {
      int expired = 0;
      this.age += 50;
      this.timer += 50;
      if (this.sequenceIndex != -1 && this.getSequenceValue(2) != 0) {
         if (this.age >= this.getSequenceValue(2)) {
            expired = 1;
         }
      } else if (this.animation != null && this.animation.isFinished()) {
         expired = 1;
      }

      if (expired != 0 && this.pendingState != -1) {
         this.setState(this.pendingState);
      } else if (expired != 0 && this.sequenceIndex != -1 && this.getSequenceValue(4) != -1) {
         this.setState(this.getSequenceValue(4));
      }

   }

   /**
    * Columns of a stateTable row as used in this class: 0 is the state id, 1 the animation code, 2
    * the duration, 3 a value tested in changeState, and 4 the next state. sequenceSet and
    * sequenceIndex must both be valid.
    */
   final int getSequenceValue(int index) {
      return GameCanvas.stateTable[this.sequenceSet][this.sequenceIndex][index];
   }

   /**
    * Order matters: pendingState is cleared before changeState so that the requested state is
    * used, then the new row drives the animation, and finally state -2 triggers removal. For type
    * 0, entering a cling state sets flag 2097152, and any other state clears that flag and the
    * impact point, except a change from 2 to 3.
    */
   final void setState(int newState) {
      if (this.type == 0) {
         if (isClingState(newState)) {
            this.addFlag(2097152);
         }

         if (!isClingState(newState) && (newState != 3 || this.state != 2)) {
            this.removeFlag(2097152);
            this.impactX = 0;
            this.impactY = 0;
         }
      }

      this.pendingState = -1;
      this.changeState(newState);
      if (this.sequenceIndex != -1) {
         // While GameCanvas.isFollowing() holds, any state other than 20 is replaced by 24 after its
         // sequence row has already been looked up.
         if (GameCanvas.isFollowing() && this.state != 20) {
            this.state = 24;
         }

         if (this.type == 0 && this.state == 101) {
            this.sequenceIndex = this.findSequenceIndex(this.state);
         }

         // Direction 1 is chosen only for rows whose duration is negative, or zero with a next
         // state; every other row plays with -1. Code -2 sets bit 8. While bit 8 is set, every
         // code except -1 is played. While it is clear, -3 clears it, -4 plays nothing and any
         // other code is played.
         int animCode = this.getSequenceValue(1);
         int dir;
         if ((this.getSequenceValue(2) != 0 || this.getSequenceValue(4) == -1) && this.getSequenceValue(2) >= 0) {
            dir = -1;
         } else {
            dir = 1;
         }

         if (animCode == -2) {
            this.flags |= 8;
         } else if ((this.flags & 8) != 0 && animCode != -1) {
            this.playMove(animCode, dir);
         } else if (animCode == -3) {
            this.flags &= -9;
         } else if (animCode != -4) {
            this.playMove(animCode, dir);
         }
      }

      // State -2 always ends in deactivate(true); a type-2 object first sets allowAction back to
      // true.
      if (this.state == -2) {
         if (this.sequenceIndex == -1) {
            this.flags |= 8;
         }

         if (this.type == 2) {
            allowAction = true;
         }

         this.deactivate(true);
      }

   }

   public static boolean isClingState(int t) {
      if (t != 114 && t != 115 && t != 116 && t != 117 && t != 111) {
         return false;
      } else {
         return true;
      }
   }

   public static boolean isAirborneState(int t) {
      if (t != 2 && t != 3 && t != 118) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * With flag 256, replaying the current sequence keeps the present frame offset as the baseline,
    * while a new sequence resets it to 0. Type 0 in states 106, 108 or 119 ignores anim and picks
    * by level: below 2, 2 to 5, 6 to 9, 13 to 16, and all other levels share sequences 3 and 44.
    * State 119 uses its own sequence in each band, and a jumping player always gets 12.
    */
   private void playMove(int anim, int dir) {
      if (this.hasFlag(256)) {
         if (anim != this.animation.sequence) {
            this.offsetX = 0;
            this.offsetY = 0;
         } else {
            this.offsetX = this.getAnimX() << 8;
            this.offsetY = this.getAnimY() << 8;
         }
      }

      if (this.type == 0 && (this.state == 106 || this.state == 119 || this.state == 108)) {
         if (GameCanvas.player.isJumping()) {
            this.animation.setSequence(12, dir);
         } else if (this.level < 2) {
            if (this.state == 119) {
               this.animation.setSequence(41, dir);
            } else {
               this.animation.setSequence(1, dir);
            }
         } else if (this.level < 6) {
            if (this.state == 119) {
               this.animation.setSequence(42, dir);
            } else {
               this.animation.setSequence(2, dir);
            }
         } else if (this.level < 10) {
            if (this.state == 119) {
               this.animation.setSequence(43, dir);
            } else {
               this.animation.setSequence(29, dir);
            }
         } else if (this.level > 12 && this.level < 17) {
            if (this.state == 119) {
               this.animation.setSequence(45, dir);
            } else {
               this.animation.setSequence(3, dir);
            }
         } else if (this.state == 119) {
            this.animation.setSequence(44, dir);
         } else {
            this.animation.setSequence(3, dir);
         }
      } else {
         this.animation.setSequence(anim, dir);
      }

   }

   /**
    * Resets age and looks up the new row. When the state being left is 24, the row is shifted by
    * pendingAction, so one state id can select among consecutive rows. Speed is zeroed through
    * setSpeedFromAngle(0, ...) unless the row's column 3 is negative, so only such rows keep
    * momentum across the change.
    */
   private void changeState(int newState) {
      this.age = 0;
      if (this.pendingState != -1) {
         newState = this.pendingState;
      }

      this.sequenceIndex = this.findSequenceIndex(newState);
      if (this.state == 24) {
         this.sequenceIndex += this.pendingAction;
      }

      if (this.sequenceIndex == -1 || this.getSequenceValue(3) << 8 >= 0) {
         this.setSpeedFromAngle(0, this.pendingSlot);
      }

      this.previousState = this.state;
      this.state = newState;
      // With a first argument of 10, loadStats does nothing here; Player's override acts on it.
      this.loadStats(10, newState);
   }

   /**
    * True when the other object's origin is on the facing side. Otherwise, if neither horizontal
    * edge of its world box lies strictly inside this box's x span, the result is false. If one
    * edge does, the bearing from this object's top to the other's vertical middle is converted
    * from 256 steps to degrees and must fall in Player.angleSector 0 or 6.
    */
   private boolean isInFront(GameObject other) {
      if (other.fixedX < this.fixedX && this.isFacingLeft()) {
         return true;
      } else if (other.fixedX > this.fixedX && !this.isFacingLeft()) {
         return true;
      } else if ((other.worldBounds[0] <= this.worldBounds[0] || other.worldBounds[0] >= this.worldBounds[2]) && (other.worldBounds[2] <= this.worldBounds[0] || other.worldBounds[2] >= this.worldBounds[2])) {
         return false;
      } else {
         int sector = Player.angleSector(GameCanvas.atan2Fixed(other.fixedX - this.fixedX, this.worldBounds[1] - (other.worldBounds[1] + other.worldBounds[3] >> 1)) * 360 >> 8);
         return sector == 0 || sector == 6;
      }
   }

   /**
    * Damages every list-3 object whose type bit is in typeMask and whose box overlaps lookRect or
    * contains this object's origin, passing range as the damage amount to takeHit, and returns the
    * last object hit. Projectiles, the caller itself, and objects in states 8, 20, 21, 22 or -2 or
    * carrying bit 8 are skipped. The player never scans, and typeMask is cleared at the end.
    */
   public final GameObject findTarget(int range) {
      if (this == GameCanvas.player) {
         return null;
      } else {
         GameObject found = null;
         GameObject self = this;
         if (lookRect == null) {
            lookRect = new int[4];
         }

         switch(this.type) {
         case 0:
            if (GameCanvas.player.isShooting()) {
               self.computeHitBox(lookRect);
               self.offsetBounds(lookRect);
            } else {
               // Only the vertical extent is refreshed here; the horizontal extent is whatever the
               // shared lookRect held from the previous call.
               lookRect[1] = GameCanvas.camBounds[1];
               lookRect[3] = GameCanvas.camBounds[3];
            }
            break;
         case 50:
            self.computeHitBox(lookRect);
            self.offsetBounds(lookRect);
            break;
         default:
            if (this.animation != null) {
               self.offsetBounds(self.computeHitBox(lookRect));
            }
         }

         GameObject cand = listHeads[3];

         while(cand != null) {
            GameObject nextCand = cand.nextInList[3];
            if (cand.type == 50) {
               cand = nextCand;
               continue;
            }

            hitRect = cand.toWorldBounds(cand.bounds);
            if (cand.type < 64 && (1L << cand.type & typeMask) != 0L && cand != this && (pointInRect(this.fixedX, this.fixedY, hitRect) || intersects(hitRect, lookRect))) {
               if (cand.state == 8) {
                  cand = nextCand;
                  continue;
               }

               if (cand.state == 20 || cand.state == 21 || cand.state == 22 || cand.state == -2 || cand.hasFlag(8)) {
                  cand = nextCand;
                  continue;
               }

               cand.takeHit(this, 0, this.fixedX, this.fixedY, range);
               found = cand;
            }

            cand = nextCand;
         }

         typeMask = 0L;
         return found;
      }
   }

   static boolean intersects(int[] a, int[] b) {
      return GameCanvas.rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
   }

   /**
    * Approximates sqrt(dx*dx + dy*dy) as (246 * max + 102 * min) >> 8 using shifts: 256 + 8 - 16 -
    * 2 = 246 and 128 - 32 + 8 - 2 = 102. For dx 3 and dy 4 this gives (984 + 306) >> 8 = 5.
    */
   private static int approxDistance(int dx, int dy) {
      int adx = dx;
      int ady = dy;
      if (dx < 0) {
         adx = -dx;
      }

      if (dy < 0) {
         ady = -dy;
      }

      int lo;
      int hi;
      if (adx < ady) {
         lo = adx;
         hi = ady;
      } else {
         lo = ady;
         hi = adx;
      }

      int dist = (hi << 8) + (hi << 3) - (hi << 4) - (hi << 1) + (lo << 7) - (lo << 5) + (lo << 3) - (lo << 1);
      return dist >> 8;
   }

   /**
    * Returns the list-4 object nearest to GameCanvas.cameraFocus among the types in typeMask,
    * excluding 11, 16, 17 and 18; on a tie the earlier object stays. For a type-0 object it keeps
    * only candidates in front when not clinging and only those behind when clinging. Unlike
    * findTarget, it does not clear typeMask.
    */
   public final GameObject findNearest() {
      GameObject best = null;
      int bestDist = 0;
      GameObject cand = listHeads[4];

      while(cand != null) {
         if (cand.type < 64 && (1L << cand.type & typeMask) != 0L && cand.type != 11 && cand.type != 16 && cand.type != 17 && cand.type != 18) {
            // When shooting, facingLimit 0 accepts bearings within 22 degrees either side of zero.
            // Any other limit accepts bearings from -16 to limit+22.
            if (this.type == 0 && GameCanvas.player.isShooting() && this.facingLimit != -1) {
               int angle = GameCanvas.atan2Fixed(cand.fixedX - this.fixedX, this.fixedY - cand.fixedY);
               this.bearing = angle * 360 >> 8;
               if (this.facingLimit == 0) {
                  if (this.bearing > 22 && this.bearing < 338) {
                     cand = cand.nextInList[4];
                     continue;
                  }
               } else if (this.bearing > this.facingLimit + 22 || this.bearing < -16) {
                  cand = cand.nextInList[4];
                  continue;
               }
            }

            // Distance is measured from GameCanvas.cameraFocus, not from this object.
            int dist = approxDistance(GameCanvas.cameraFocus.fixedX - cand.fixedX, GameCanvas.cameraFocus.fixedY - cand.fixedY);
            if (this.type == 0) {
               if (!this.isInFront(cand) && !isClingState(this.state)) {
                  cand = cand.nextInList[4];
                  continue;
               }

               if (isClingState(this.state) && this.isInFront(cand)) {
                  cand = cand.nextInList[4];
                  continue;
               }
            }

            if (best == null) {
               best = cand;
               bestDist = dist;
            } else if (dist < bestDist) {
               bestDist = dist;
               best = cand;
            }
         }

         cand = cand.nextInList[4];
      }

      return best;
   }

   /**
    * Set bit tables: set 0 (524434) has bits 1, 4, 7 and 19; set 1 (128) has bit 7; set 2 has bits
    * 0, 1, 2, 4, 7, 9, 10, 11, 18, 19 and 50; set 3 has bits 1, 3, 4, 9, 10 and 19; set 4 has bits
    * 0 and 50. Types 64 and above test bit type - 64.
    */
   private boolean isInTypeSet(int type) {
      long mask = 0L;
      switch(type) {
      case 0:
         mask = 524434L;
         break;
      case 1:
         mask = 128L;
         break;
      case 2:
         mask = 1125899907632791L;
         break;
      case 3:
         mask = 525850L;
         break;
      case 4:
         mask = 1125899906842625L;
      }

      if (this.type < 64) {
         if ((1L << this.type & mask) != 0L) {
            return true;
         }
      } else if ((1L << this.type - 64 & mask) != 0L) {
         return true;
      }

      return false;
   }

   /**
    * Prepares an object for play. Set membership adds flags 4096, 1024 and 16384, so types 1, 4, 7
    * and 19 get the thrust flag. It sizes the hit box per type, and for objects with an animation
    * it loads stats (which sets state 0) and re-enters that state to pick its row and animation.
    * Polylines get depth 10001, which keeps them out of movement and AI. refreshBounds then makes
    * bounds and worldBounds match the new size.
    */
   public final void reset() {
      if (this.isInTypeSet(0)) {
         this.addFlag(4096);
      }

      if (this.isInTypeSet(2)) {
         this.addFlag(1024);
      }

      if (this.isInTypeSet(1)) {
         this.addFlag(16384);
      }

      this.priority = 50;
      switch(this.type) {
      case 0:
         // Type 0 also resets the player's health to 100 and, unless screen 16 is showing, the
         // shared Player.stepSize.
         if (GameCanvas.screenId != 16) {
            Player.stepSize = 4;
         }

         GameCanvas.player.savedHealth = 100;
         if (this.type == 0) {
            GameCanvas.player.maxHealth = 100;
            GameCanvas.player.savedHealth = GameCanvas.player.health = GameCanvas.player.maxHealth;
         }

         if (this.type == 0) {
            this.priority = 60;
         } else {
            this.priority = 59;
         }
         break;
      case 1:
         this.width = 16;
         this.height = 29;
         break;
      case 2:
         this.width = 16;
         this.height = 34;
         break;
      case 3:
         this.width = 16;
         this.height = 14;
         break;
      case 4:
         this.width = 16;
         this.height = 14;
         break;
      case 6:
         this.width = 12;
         this.height = 11;
         this.computeHitBox(this.bounds);
         break;
      case 9:
         this.width = 16;
         this.height = 29;
         break;
      case 10:
         this.width = 16;
         this.height = 14;
         break;
      case 11:
         this.width = 16;
         this.height = 14;
         break;
      case 13:
         // Records which polyline vertices fall inside this area. For an even vertex offset k, (2k
         // + 2) >> 2 equals k / 2, the edge leaving the vertex, and (2k - 2) >> 2 is the edge
         // arriving at it. A polyline with fewer than two vertices ends the whole scan, and the
         // inner loop stops once both a flat and a steep edge have been recorded.
         if (this.definition[8] == 2) {
            this.targetInfo = new int[7];
            GameObject obj = this;
            this.refreshBounds();
            GameObject cand = listHeads[1];
            int afterY = 0;
            int beforeY = 0;

            for(; cand != null; cand = cand.nextInList[1]) {
               if (cand.type == 12) {
                  short slot = cand.definition[7];
                  int[] path = GameCanvas.tileVerts[slot];
                  if (path.length < 4) {
                     break;
                  }

                  int tileId = GameCanvas.tileIds[slot];

                  for(int k = 0; k < path.length; k += 2) {
                     int px = path[k] + cand.fixedX;
                     int py = path[k + 1] + cand.fixedY;
                     if (pointInRect(px, py, obj.toWorldBounds(obj.bounds))) {
                        int tileA;
                        if (k != path.length - 2) {
                           tileA = GameCanvas.tileEdges[cand.definition[7]][k + k + 2 >> 2] & 255;
                           if (isAllowedTile(tileA, 30)) {
                              // targetInfo[0..1] hold the owner id and segment index of a flat
                              // edge at a vertex inside this area. [2..5] hold the owner id,
                              // segment index and vertex x and y of a steeper edge. [6] holds the
                              // lower of the neighbouring vertex y values when tile bit 15 (0x8000)
                              // is set.
                              obj.targetInfo[0] = cand.id;
                              obj.targetInfo[1] = k >> 1;
                           } else {
                              obj.targetInfo[2] = cand.id;
                              obj.targetInfo[3] = k >> 1;
                              obj.targetInfo[4] = px;
                              obj.targetInfo[5] = py;
                              if ((tileId & 0x8000) != 0) {
                                 if (k + 3 < path.length) {
                                    afterY = path[k + 3] + cand.fixedY;
                                 }

                                 if (k - 1 >= 0) {
                                    beforeY = path[k - 1] + cand.fixedY;
                                 }

                                 obj.targetInfo[6] = Math.max(afterY, beforeY);
                              }
                           }
                        }

                        if (k != 0) {
                           tileA = GameCanvas.tileEdges[cand.definition[7]][k + k - 2 >> 2] & 255;
                           if (isAllowedTile(tileA, 30)) {
                              obj.targetInfo[0] = cand.id;
                              obj.targetInfo[1] = k - 2 >> 1;
                           } else {
                              obj.targetInfo[2] = cand.id;
                              obj.targetInfo[3] = k - 2 >> 1;
                              obj.targetInfo[4] = px;
                              obj.targetInfo[5] = py;
                              if ((tileId & 0x8000) != 0) {
                                 if (k + 3 < path.length) {
                                    afterY = path[k + 3] + cand.fixedY;
                                 }

                                 if (k - 1 >= 0) {
                                    beforeY = path[k - 1] + cand.fixedY;
                                 }

                                 obj.targetInfo[6] = Math.max(afterY, beforeY);
                              }
                           }
                        }

                        if (obj.targetInfo[0] != 0 && obj.targetInfo[2] != 0) {
                           break;
                        }
                     }
                  }
               }
            }
         }
         break;
      case 16:
         this.width = 16;
         this.height = 14;
         break;
      case 17:
         this.width = 16;
         this.height = 14;
         break;
      case 18:
         this.width = 40;
         this.height = 8;
         break;
      case 19:
         this.width = 16;
         this.height = 29;
      }

      // loadStats must run before changeState: it sets sequenceSet and resets state to 0, and
      // changeState then looks that state up.
      if (this.animation != null) {
         this.animation.setFrame(0);
         this.animation.ticks = 0;
         this.animation.palette = 0;
         this.loadStats(3, this.type);
         this.changeState(this.state);
      }

      this.depth = 50;
      if (this.type == 0) {
         this.depth = 50;
      } else if (this.type == 12) {
         this.depth = 10001;
      }

      this.refreshBounds();
   }

   /**
    * Index 3 loads per-type stats: state 0, health, maxHealth and damage from the table for the
    * current difficulty, plus the stateTable set. For type 1 that is health 20 and damage 5 on
    * difficulty 1, and 30 and 10 otherwise. Every other index does nothing in this class. Types
    * without a set keep sequenceSet -1, so findSequenceIndex returns -1 and state changes skip the
    * table.
    */
   public void loadStats(int index, int event) {
      if (index == 3) {
         this.state = 0;
         int i;
         if (GameCanvas.difficulty == 1) {
            for(i = 0; i < easyStats.length; ++i) {
               if (easyStats[i][0] == this.type) {
                  this.health = this.maxHealth = easyStats[i][1];
                  this.damage = easyStats[i][2];
               }
            }
         } else {
            for(i = 0; i < hardStats.length; ++i) {
               if (hardStats[i][0] == this.type) {
                  this.health = this.maxHealth = hardStats[i][1];
                  this.damage = hardStats[i][2];
               }
            }
         }

         switch(this.type) {
         case 1:
            this.sequenceSet = 1;
            break;
         case 2:
            this.sequenceSet = 7;
            break;
         case 3:
            this.sequenceSet = 3;
            break;
         case 4:
            this.sequenceSet = 6;
            break;
         case 9:
            this.sequenceSet = 8;
            break;
         case 10:
            this.sequenceSet = 9;
            break;
         case 11:
            this.sequenceSet = 10;
            break;
         case 16:
            this.sequenceSet = 11;
            break;
         case 17:
            this.sequenceSet = 12;
            break;
         case 18:
            this.sequenceSet = 13;
            break;
         case 19:
            this.sequenceSet = 14;
         }

      }
   }

   /**
    * Kind 0 is damage. A projectile attacker (type 50) is stopped and put in state 20 before
    * anything else, so it ends even when the target carries bit 268435456. Damage applies outside
    * states 20 to 22 while actionTimer is negative; reaching 0 clamps health, enters state 20 and
    * counts in GameCanvas.stats[2]. Kind 43, sent by collideWithSegment on steep edges, turns a
    * walking type 4 around at 4352. Other kinds have no effect here.
    */
   public void takeHit(GameObject attacker, int kind, int arg1, int arg2, int amount) {
      if (kind != 7 && kind != 6) {
         if (kind == 0) {
            if (attacker.type == 50 && attacker.state != 20) {
               attacker.clearMotion();
               attacker.setState(20);
            }

            if (this.hasFlag(268435456)) {
               return;
            }

            if ((this.state < 20 || this.state > 22) && this.actionTimer < 0) {
               this.health -= amount;
               if (this.health <= 0) {
                  this.health = 0;
                  this.setState(20);
                  GameCanvas.stats[2]++;
               }

               if (attacker.type == 50 && attacker.state != 20) {
                  attacker.setState(20);
                  attacker.clearMotion();
                  return;
               }
            }
         } else if (kind != 8 && kind == 43 && this.type == 4 && this.state == 1) {
            if (this.speedX < 0) {
               this.setFacingLeft(false);
               this.speedX = 4352;
               return;
            }

            this.setFacingLeft(true);
            this.speedX = -4352;
         }
      }

   }

   /**
    * Linear search for the row whose column 0 equals the state; the first match wins.
    */
   private int findSequenceIndex(int seq) {
      if (this.sequenceSet == -1) {
         return -1;
      } else {
         for(int i = 0; i < GameCanvas.stateTable[this.sequenceSet].length; ++i) {
            if (GameCanvas.stateTable[this.sequenceSet][i][0] == seq) {
               return i;
            }
         }

         return -1;
      }
   }

   /**
    * Phase 0 damages types 1, 2, 3, 4, 9, 10 and 19 by 5. Phase 1, set by spawnProjectile, depends
    * on the owner: a player shot damages those types by 10 and expires beyond 20480 by
    * approxDistance (about 80 px) from the player; any other shot can hit only type 0, for its own
    * damage, and expires off screen. In state 20 it waits for the animation. Anything more than
    * 200 px outside the camera ends with state -2.
    */
   private void updatePhase() {
      if (this.state != 20) {
         switch(this.phase) {
         case 0:
            typeMask = 525854L;
            this.findTarget(5);
            if (this.isOutsideCamera(0)) {
               this.setState(-2);
               return;
            }
            break;
         case 1:
            if (this.owner.type == 0) {
               int dist = approxDistance(this.fixedX - GameCanvas.player.fixedX, this.fixedY - GameCanvas.player.fixedY);
               if (dist > 20480) {
                  this.setState(-2);
                  return;
               }

               typeMask = 525854L;
               this.findTarget(10);
               if (this.isOutsideCamera(0)) {
                  this.setState(-2);
                  return;
               }
               break;
            }

            typeMask = 1L;
            this.findTarget(this.damage);
            if (!GameCanvas.isOnScreen(this)) {
               this.setState(-2);
            }
         }
      } else if (this.animation.isFinished()) {
         this.setState(-2);
      }

      if (this.isOutsideCamera(200)) {
         this.setState(-2);
      }
   }

   /**
    * When the x positions are equal the object faces right.
    */
   private void faceTarget() {
      if (this.fixedX <= GameCanvas.player.fixedX) {
         this.setFacingLeft(false);
      } else {
         this.setFacingLeft(true);
      }
   }

   /**
    * Creates a type-50 object through GameCanvas.spawnObject, sizes it from TileConfig.sizeTable
    * for its sequence, and gives it phase 1, this object's damage and facing, and this object as
    * owner. The player always fires sequence 8 and plays sound 6; other objects play sound 5.
    * updatePhase runs immediately, so the first hit test happens in the spawning tick.
    */
   public final void spawnProjectile(int type, int angle, int x, int y) {
      if (this.type == 0) {
         GameCanvas.playSound(6);
      } else {
         GameCanvas.playSound(5);
      }

      if (this.type == 0) {
         type = 8;
      }

      GameObject proj = GameCanvas.spawnObject(50, 8, 0, 0);
      proj.animation.setSequence(type, 1);
      proj.width = TileConfig.sizeTable[type][0];
      proj.height = TileConfig.sizeTable[type][1];
      proj.phase = 1;
      proj.damage = this.damage;
      proj.fixedX = x;
      proj.fixedY = y;
      if (this.isFacingLeft()) {
         proj.setFacingLeft(true);
      } else {
         proj.setFacingLeft(false);
      }

      boolean facingLeft = this.isFacingLeft();
      int speedScale = 51200;
      int angleA = angle;
      int angleB = angle;

      int heading;
      if (angleA == angleB) {
         heading = angleA;
      } else {
         heading = GameCanvas.randomRange(angleB, angleA);
      }

      if (heading < 0) {
         heading += 360;
      }

      // degrees to 256-step angle units
      int unit = (heading << 8) / 360;
      proj.speedX = GameCanvas.sinFixed(GameCanvas.ANGLE_QUARTER - unit) * speedScale / 256;
      proj.speedY = -GameCanvas.sinFixed((heading << 8) / 360) * speedScale / 256;
      if (facingLeft) {
         proj.speedX = -proj.speedX;
      }

      proj.state = 0;
      proj.owner = this;
      proj.refreshBounds();
      proj.updatePhase();
   }

   /**
    * Finds the first list-3 polyline with a segment overlapping this object's box extended 10 px
    * (2560) downward, then widens minX/maxX to that polyline's leftmost and rightmost vertex. If
    * none is found, both sentinels remain and callers try again at their next decision.
    */
   private void computePatrolSpan() {
      int[] scanRect = new int[]{this.fixedX + this.bounds[0], this.fixedY + this.bounds[1], this.fixedX + this.bounds[2], this.fixedY + this.bounds[3] + 2560};
      boolean found = false;
      GameObject obj = listHeads[3];

      while(obj != null && !found) {
         if (obj.type == 12) {
            short slot = obj.definition[7];
            int[] path = GameCanvas.tileVerts[slot];
            int steps = path.length - 2 >> 1;
            int k;
            if (path.length >= 4) {
               for(k = 0; k < steps && !found; ++k) {
                  if ((k << 1) + 4 <= path.length && this.segmentHits(scanRect, obj, k)) {
                     found = true;
                  }
               }
            }

            if (found) {
               for(k = 0; k < steps + 1; ++k) {
                  int wx = obj.fixedX + path[k << 1];
                  if (wx < this.minX) {
                     this.minX = wx;
                  }

                  if (wx > this.maxX) {
                     this.maxX = wx;
                  }
               }
            }
         }

         obj = obj.nextInList[3];
      }

   }

   /**
    * Tests last tick's contact first, limited to its recorded segment, then every list-3 object
    * across all segments. queueHit drops duplicates, so a contact found by both passes is queued
    * once. Only pairs accepted by classifyInteraction are tested.
    */
   final void resolveCollisions() {
      GameObject target;
      int interaction;
      if (this.lastTargetId > 0 && (target = GameCanvas.findObject(this.lastTargetId)) != null && (interaction = this.classifyInteraction(target)) != 0 && target != this) {
         this.checkContact(target, interaction, this.lastSlot);
      }

      for(GameObject obj = listHeads[3]; obj != null; obj = obj.nextInList[3]) {
         if ((interaction = this.classifyInteraction(obj)) != 0 && obj != this) {
            this.checkContact(obj, interaction, -1);
         }
      }

   }

   /**
    * Returns true for angles within 21 units of 0, ANGLE_HALF or ANGLE_FULL, which covers
    * near-horizontal edges in either direction. The second argument is ignored.
    */
   private static boolean isAllowedTile(int tile, int unused) {
      int low = tile & 255;
      if (low > 21 && low < GameCanvas.ANGLE_HALF - 21 || low > GameCanvas.ANGLE_HALF + 21 && low < GameCanvas.ANGLE_FULL - 21) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Snaps this object against the polyline with the given id; only polylines whose tile id has
    * bit 0x8000 are used. It records the polyline as a landing contact, zeroes the vertical step,
    * and places the box flush with the polyline's origin, to its right when flag is true and to
    * its left otherwise, before moving.
    */
   public final void alignToTarget(int id, int slot, boolean flag) {
      GameObject target;
      if ((target = findById(id, 1)) == null) {
         return;
      }

      short tileSlot = target.definition[7];
      int tileAngle = GameCanvas.tileIds[tileSlot];
      int packed = (65536 | tileAngle & -16) | 8;
      if ((tileAngle & 0x8000) == 0) {
         return;
      }

      this.setFlagsAndTarget(target.id, packed, slot);
      this.velY = 0;
      this.updateWorldBounds(this.velX, this.velY, false);
      if (flag) {
         this.fixedX = target.fixedX + Math.abs(this.bounds[0]);
      } else {
         this.fixedX = target.fixedX - Math.abs(this.bounds[2]);
      }

      this.applyMovement();
   }

   /**
    * The player against an object with bit 16384 gives kind 15, also stored in that object's rank.
    * An object with flag 1024 against a polyline gives 13. Every other pair gives 0, which means
    * no test.
    */
   private int classifyInteraction(GameObject other) {
      if (this.type == 0 && other.hasFlag(16384)) {
         other.rank = 15;
         return other.rank;
      } else if (this.hasFlag(1024) && other.type == 12) {
         return 13;
      } else {
         return 0;
      }
   }

   /**
    * Landing test for a body moving down: the line along the bottom of the swept box is checked
    * against one edge, skipping edges within 14 units of vertical. If the edge crosses it and one
    * edge end lies inside the box, the step is changed so the bottom meets that end's y. The
    * contact is recorded unless resolveAction returns 5.
    */
   public final boolean resolveBlockCollision(GameObject other, GameObject seg, int segIdx) {
      boolean result = false;
      short slot = seg.definition[7];
      int[] path;
      if ((path = GameCanvas.tileVerts[slot]).length < 4) {
         return false;
      } else {
         int packed = 65536 | GameCanvas.tileIds[slot] & -16;
         int pidx = segIdx << 1;
         int sx = path[pidx];
         int sy = path[pidx + 1];
         int ex = path[pidx + 2];
         int ey = path[pidx + 3];
         int otherY = other.fixedY;
         boolean landingCheck = false;
         int hitY = 0;
         boolean vertexInside = false;
         int sweepY = 0;
         int boundX0 = this.worldBounds[0];
         int boundX2 = this.worldBounds[2];
         if (this.velY > 0) {
            otherY = sweepY = this.worldBounds[3];
            landingCheck = true;
         }

         int tileEdge = GameCanvas.tileEdges[seg.definition[7]][pidx + pidx + 2 >> 2] & 255;
         if (tileEdge > GameCanvas.ANGLE_QUARTER - 14 && tileEdge < GameCanvas.ANGLE_QUARTER + 14) {
            landingCheck = false;
         } else if (tileEdge > GameCanvas.ANGLE_THREE_QUARTER - 14 && tileEdge < GameCanvas.ANGLE_THREE_QUARTER + 14) {
            landingCheck = false;
         }

         if (landingCheck && GameCanvas.segmentIntersect(sx + seg.fixedX, sy + seg.fixedY, ex + seg.fixedX, ey + seg.fixedY, boundX0, otherY, boundX2, sweepY) == 1) {
            if (pointInRect(sx + seg.fixedX, sy + seg.fixedY, this.worldBounds)) {
               hitY = sy + seg.fixedY;
               vertexInside = true;
            } else if (pointInRect(ex + seg.fixedX, ey + seg.fixedY, this.worldBounds)) {
               hitY = ey + seg.fixedY;
               vertexInside = true;
            }

            if (vertexInside) {
               int flagsNew = packed | 8;
               int act = other.resolveAction(seg, 5, flagsNew, ex - sx, true);
               this.velY += hitY - otherY;
               this.updateWorldBounds(this.velX, this.velY, false);
               if (act != 5) {
                  other.setFlagsAndTarget(seg.id, flagsNew, segIdx);
               }

               result = true;
            }
         }

         return result;
      }
   }

   /**
    * True while the shared queue holds contacts not yet cleared by recordPrevious.
    */
   static boolean hasPendingHits() {
      if (pendingHitCount > 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Resolves the queued contacts in two passes, forward and then backward, so with three entries
    * the visits are 0, 1, 2, 2, 1, 0. Polyline entries (bit 16) go to collideWithSegment, and
    * object entries (bit 13) are resolved as boxes below. Entries whose id no longer resolves are
    * skipped.
    */
   final boolean processPendingHits() {
      int dir = 1;
      int pos = 0;

      // walks the queued hits forwards, then backwards
      for(int pass = 0; pass < 2; ++pass) {
         while(pos >= 0 && pos < pendingHitCount) {
            // For id 5 and segment 3 the packed value is 65536 | 5 << 17 | 3 = 720899, which gives
            // 720899 >> 17 = 5 and 720899 & 31 = 3.
            int targetIdx = pendingHits[pos] >> 17;
            int hitInfo = pendingHits[pos] & 1048575;
            GameObject obj = GameCanvas.findObject(targetIdx);
            if (obj == null) {
               pos += dir;
               continue;
            }

            if ((hitInfo & 65536) != 0) {
               this.collideWithSegment(this, obj, pendingHits[pos] & 31);
            } else if ((hitInfo & 8192) != 0) {
               // Box-against-box push-out. The relative velocity picks the leading edges (right
               // and bottom when moving that way or still), and ox/oy are the gaps from those
               // edges to the other box's facing edges, shortened by one unit through
               // edgeDirection. A vertical block is taken when either the relative motion or the
               // other's own motion covers the gap; adj then holds 514 when moving down and 1032
               // when moving up.
               int infoFlags = hitInfo;
               GameObject other = obj;
               GameObject me = this;
               int dxRel = this.velX - other.velX;
               int dyRel = me.velY - other.velY;
               int ox = 0;
               int oy = 0;
               int adj = 0;
               int sideX = dxRel >= 0 ? 2 : 0;
               int sideY = dyRel >= 0 ? 3 : 1;
               if (dyRel != 0 && (infoFlags & 10 | 1536) != 0) {
                  oy = other.worldBounds[4 - sideY] - (me.fixedY + me.bounds[sideY]) + edgeDirection[sideY];
                  if (Math.abs(dyRel) >= Math.abs(oy) || Math.abs(other.velY) >= Math.abs(oy)) {
                     if (dyRel >= 0) {
                        adj = 514;
                     } else {
                        adj = 1032;
                     }
                  }
               }

               // A horizontal block applies when the gap is covered, or, when it is not, if no
               // vertical block was found and this object lies on the gap's side of the other.
               // 4097 or 2052 is chosen from the side hit and the other's bit 1.
               if (dxRel != 0 && (infoFlags & 5 | 6144) != 0) {
                  ox = other.worldBounds[2 - sideX] - (me.fixedX + me.bounds[sideX]) + edgeDirection[sideX];
                  boolean blockedX = false;
                  if (Math.abs(dxRel) < Math.abs(ox) && Math.abs(other.velX) < Math.abs(ox)) {
                     if ((adj & 10) == 0 && GameCanvas.sameSign(me.fixedX - other.fixedX, ox)) {
                        blockedX = true;
                     }
                  } else {
                     blockedX = true;
                  }

                  if (blockedX) {
                     if (other.hasFlag(1) ? sideX == 0 : sideX == 2) {
                        adj |= 4097;
                     } else {
                        adj |= 2052;
                     }
                  }
               }

               // Only the contact bits that the interaction kind shares with adj survive. A
               // vertical block wins over a horizontal one, so only one axis is replaced by its
               // gap. The horizontal side bits are then rewritten from this object's own facing:
               // bit 1 when the contact is behind it and bit 4 when in front.
               int mask = infoFlags & adj;
               int newX = me.velX;
               int newY = me.velY;
               if ((mask & 10) != 0) {
                  newY = oy;
               } else if ((mask & 5) != 0) {
                  newX = ox;
               }

               me.updateWorldBounds(newX, newY, false);
               if ((mask & 5) != 0) {
                  mask &= -6;
                  if (me.isFacingLeft()) {
                     if (sideX == 2) {
                        mask |= 1;
                     } else {
                        mask |= 4;
                     }
                  } else if (sideX == 0) {
                     mask |= 1;
                  } else {
                     mask |= 4;
                  }
               }

               int act;
               // Result 4 discards the correction. Otherwise the new step is kept: a bit-8 contact
               // (moving up) zeroes vertical speed unless the result is 3, and a bit-2 contact
               // (moving down) adds flag 8192. setFlagsAndTarget swaps bits 2 and 8 for contacts
               // with bit 8192, so landing on another object records it as blockingId.
               if ((act = me.resolveAction(other, 1, 8192 | mask, 0, true)) != 4) {
                  me.velX = newX;
                  me.velY = newY;
                  if (act != 3 && (mask & 8) != 0) {
                     me.setSpeedY(0);
                  }

                  if ((mask & 2) != 0) {
                     me.addFlag(8192);
                     me.updateWorldBounds(me.velX, me.velY, false);
                  }

                  me.setFlagsAndTarget(other.id, 8192 | mask, 0);
               }

               me.updateWorldBounds(me.velX, me.velY, false);
            }

            pos += dir;
         }

         --pos;
         dir = -dir;
      }

      return false;
   }

   /**
    * Sweeps each corner of other's box along its step and clips it against one polyline edge;
    * segmentIntersect returns the hit point through GameCanvas.hitX and hitY. For the player, a
    * vertical edge sets blockedLeft or blockedRight depending on which side of the origin it lies,
    * and a horizontal edge outside the box's x span is ignored.
    */
   boolean collideWithSegment(GameObject other, GameObject seg, int segIdx) {
      short slot = seg.definition[7];
      int[] path;
      if ((path = GameCanvas.tileVerts[slot]).length < 4) {
         return false;
      } else {
         int tileId = GameCanvas.tileIds[slot];
         int packed = 65536 | tileId & -16;
         int pidx = segIdx << 1;
         int sx = path[pidx];
         int sy = path[pidx + 1];
         int ex = path[pidx + 2];
         int ey = path[pidx + 3];
         if (this.type == 0) {
            if (sx == ex) {
               if (ex + seg.fixedX > other.fixedX) {
                  this.blockedLeft = true;
               } else {
                  this.blockedRight = true;
               }
            } else if (sy == ey) {
               int lo = other.fixedX + other.bounds[0];
               int hi = other.fixedX + other.bounds[2];
               int segLo = sx < ex ? sx + seg.fixedX : ex + seg.fixedX;
               int segHi = sx < ex ? ex + seg.fixedX : sx + seg.fixedX;
               if (segLo > hi || segHi < lo) {
                  return false;
               }
            }
         }

         int dvy = this.velY - seg.velY;

         // test each corner of the bounding box against the segment
         for(int side = 0; side < 4; ++side) {
            // Corner order: 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right. pairBit picks
            // bounds[0] or bounds[2], and pairOff picks bounds[3] for the bottom corners and
            // bounds[1] for the top ones. Edges whose tile id has bit 16 are never tested with the
            // top corners.
            boolean vertical = side >= 2;
            boolean horizontal = !vertical;
            boolean hitFlag = false;
            int pairBit = (side & 1) << 1;
            int pairOff = 3 - (side & 2);
            boolean leftCorner = pairBit == 0;
            boolean rightCorner = !leftCorner;
            if (!vertical || (tileId & 16) == 0) {
               int cx = other.fixedX + other.bounds[pairBit];
               int cy = other.fixedY + other.bounds[pairOff];
               int px2 = cx + other.velX;
               int py2 = cy + other.velY;
               if (GameCanvas.segmentIntersect(sx + seg.fixedX, sy + seg.fixedY, ex + seg.fixedX, ey + seg.fixedY, cx, cy, px2, py2) == 1) {
                  int angleIdx = GameCanvas.tileEdges[seg.definition[7]][pidx + pidx + 2 >> 2] & 255;
                  // Edges within 14 units of the quarter or three-quarter angle (28 for top
                  // corners) are treated as walls: the corner goes to the hit point, slides along
                  // the edge by the leftover travel, and is nudged half a pixel inward. When
                  // resolveAction returns 6, a fixed slide of 256 is used instead. The kind-43
                  // takeHit lets a walking type 4 turn around.
                  int limit = 14;
                  if (vertical) {
                     limit = 28;
                  }

                  if (angleIdx > GameCanvas.ANGLE_QUARTER - limit && angleIdx < GameCanvas.ANGLE_QUARTER + limit) {
                     hitFlag = true;
                  } else if (angleIdx > GameCanvas.ANGLE_THREE_QUARTER - limit && angleIdx < GameCanvas.ANGLE_THREE_QUARTER + limit) {
                     hitFlag = true;
                  }

                  int action;
                  if (hitFlag) {
                     int relY = cy + other.velY - GameCanvas.hitY;
                     int angleSlide = adjustAngle(angleIdx, 0, relY);
                     if (other.isFacingLeft() ? rightCorner : leftCorner) {
                        packed |= 1;
                     } else {
                        packed |= 4;
                     }

                     other.updateWorldBounds(this.velX, this.velY, false);
                     if ((action = other.resolveAction(seg, 5, packed, ex - sx, true)) == 6) {
                        other.velX = GameCanvas.hitX - cx + GameCanvas.mulFixed(256, GameCanvas.sinFixed(angleSlide));
                        other.velY = GameCanvas.hitY - cy + GameCanvas.mulFixed(256, GameCanvas.sinFixed(GameCanvas.ANGLE_QUARTER - angleSlide));
                        other.velX += cornerOffsetX[side];
                     } else if (action != 4) {
                        other.velX = GameCanvas.hitX - cx + GameCanvas.mulFixed(relY, GameCanvas.sinFixed(angleSlide));
                        other.velY = GameCanvas.hitY - cy + GameCanvas.mulFixed(relY, GameCanvas.sinFixed(GameCanvas.ANGLE_QUARTER - angleSlide));
                        other.velX += cornerOffsetX[side];
                     }

                     this.takeHit(this, 43, 0, 0, 0);
                  } else {
                     // For floors and ceilings, edges with tile bit 16 are skipped while this
                     // object moves up relative to the edge and had no support last tick.
                     if ((tileId & 16) != 0 && dvy < 0 && this.lastBlockingId < 0) {
                        continue;
                     }

                     int relX = cx + other.velX - GameCanvas.hitX;
                     int angleB = adjustAngle(angleIdx, relX, 0);
                     if (!horizontal) {
                        relX = 0;
                     }

                     int newX = GameCanvas.hitX - cx + GameCanvas.mulFixed(relX, GameCanvas.sinFixed(angleB));
                     int newY = GameCanvas.hitY - cy + GameCanvas.mulFixed(relX, GameCanvas.sinFixed(GameCanvas.ANGLE_QUARTER - angleB));
                     // Bottom corners report a landing with bit 8; top corners report bit 2 and
                     // set wallContact for the player.
                     if (horizontal) {
                        packed |= 8;
                     } else {
                        packed |= 2;
                        if (this.type == 0) {
                           this.wallContact = true;
                        }
                     }

                     int yCorr = newY + cornerOffsetY[side];
                     other.updateWorldBounds(newX, yCorr, false);
                     if ((action = other.resolveAction(seg, 5, packed, ex - sx, true)) == 6) {
                        newX = GameCanvas.hitX - cx + GameCanvas.mulFixed(256, GameCanvas.sinFixed(angleB));
                        yCorr = GameCanvas.hitY - cy + GameCanvas.mulFixed(256, GameCanvas.sinFixed(GameCanvas.ANGLE_QUARTER - angleB)) + cornerOffsetY[side];
                        other.updateWorldBounds(newX, yCorr, false);
                     } else if (action != 3 && action != 4) {
                        if (horizontal) {
                           if (this.speedY > 0) {
                              other.setSpeedY(0);
                           }
                        } else if (this.speedY < 0) {
                           other.setSpeedY(0);
                        }
                     }

                     if (action != 4) {
                        // A player in state 117 that lands here drops flag 2097152 and returns to
                        // state 0.
                        if (other.type == 0 && other.state == 117) {
                           this.removeFlag(2097152);
                           other.setState(0);
                        }

                        other.velX = newX;
                        other.velY = yCorr;
                        other.updateWorldBounds(this.velX, this.velY, false);
                        if (action != 5) {
                           other.setFlagsAndTarget(seg.id, packed, segIdx);
                        }

                        // An edge angle between the quarter and three-quarter directions is folded
                        // by ANGLE_HALF, so pendingSlot always stores the slope in the same
                        // half-turn.
                        if (angleIdx >= GameCanvas.ANGLE_QUARTER && angleIdx <= GameCanvas.ANGLE_THREE_QUARTER) {
                           other.pendingSlot = angleIdx - GameCanvas.ANGLE_HALF;
                        } else {
                           other.pendingSlot = angleIdx;
                        }
                     }
                  }

                  other.updateWorldBounds(this.velX, this.velY, false);
               }
            }
         }

         return false;
      }
   }

   /**
    * Does nothing unless the object has no blocker now but had one last tick. It uses
    * lastBlockingId and lastSlot to find the next segment in the direction of travel. Inside a
    * polyline the neighbour is used only if it keeps heading the same way in x; at an end,
    * tryPathSegment looks for another polyline whose end vertex sits exactly there. The chosen
    * segment is probed by lifting 24 px and sweeping 48 px down with no x motion; without a
    * blocker, position and velocity are restored.
    */
   public final boolean tryLinkedMove() {
      if (!this.hasBlocker() && this.lastBlockingId >= 0) {
         int chosen = -1;
         GameObject seg = linkedSprite = findById(this.lastBlockingId, 1);
         if (linkedSprite == null || linkedSprite.type != 12) {
            return false;
         }

         linkedSetId = linkedSprite.definition[7];
         if ((linkedPath = GameCanvas.tileVerts[linkedSetId]).length < 4) {
            return false;
         }

         pathIndex = this.lastSlot << 1;
         pathX = linkedPath[pathIndex];
         pathY = linkedPath[pathIndex + 1];
         nextX = linkedPath[pathIndex + 2];
         nextY = linkedPath[pathIndex + 3];
         int prevX = 0;
         int nextXVal = 0;
         boolean hasPrev = this.lastSlot >= 1;
         boolean hasNext = pathIndex + 4 < linkedPath.length;
         if (hasPrev) {
            prevX = linkedPath[pathIndex - 2];
         }

         if (hasNext) {
            nextXVal = linkedPath[pathIndex + 4];
         }

         if (this.velX > 0) {
            if (pathX < nextX) {
               if (!hasNext) {
                  if (this.tryPathSegment(linkedSprite.id, linkedSprite.fixedX + nextX, linkedSprite.fixedY + nextY, true)) {
                     seg = foundSprite;
                     chosen = foundIndex;
                  }
               } else if (nextX < nextXVal) {
                  chosen = this.lastSlot + 1;
               }
            } else if (pathX > nextX) {
               if (!hasPrev) {
                  if (this.tryPathSegment(linkedSprite.id, linkedSprite.fixedX + pathX, linkedSprite.fixedY + pathY, false)) {
                     seg = foundSprite;
                     chosen = foundIndex;
                  }
               } else if (prevX > pathX) {
                  chosen = this.lastSlot - 1;
               }
            }
         } else if (this.velX < 0) {
            if (pathX > nextX) {
               if (!hasNext) {
                  if (this.tryPathSegment(linkedSprite.id, linkedSprite.fixedX + nextX, linkedSprite.fixedY + nextY, true)) {
                     seg = foundSprite;
                     chosen = foundIndex;
                  }
               } else if (nextX > nextXVal) {
                  chosen = this.lastSlot + 1;
               }
            } else if (pathX < nextX) {
               if (!hasPrev) {
                  if (this.tryPathSegment(linkedSprite.id, linkedSprite.fixedX + pathX, linkedSprite.fixedY + pathY, false)) {
                     seg = foundSprite;
                     chosen = foundIndex;
                  }
               } else if (prevX < pathX) {
                  chosen = this.lastSlot - 1;
               }
            }
         }

         if (chosen != -1) {
            int savedVX = this.velX;
            int savedVY = this.velY;
            int savedY = this.fixedY;
            this.fixedY -= 6144;
            this.velX = 0;
            this.velY += 12288;
            this.updateWorldBounds(this.velX, this.velY, false);
            this.collideWithSegment(this, seg, chosen);
            if (this.hasBlocker()) {
               this.applyMovement();
               return true;
            }

            this.fixedY = savedY;
            this.velX = savedVX;
            this.velY = savedVY;
         }
      }

      return false;
   }

   /**
    * Looks through GameCanvas.objects for another polyline whose first vertex (fromStart) or last
    * vertex is exactly at (tx, ty), and stores it with its first or last segment index. For a path
    * of 8 values (4 vertices) the last segment is 2, and its end vertex is path[6], path[7]. A
    * failed lookup ends the search with false instead of moving on to the next object.
    */
   private boolean tryPathSegment(int excludeId, int tx, int ty, boolean fromStart) {
      for(int i = 0; i < GameCanvas.objectCount; ++i) {
         if (GameCanvas.objects[i].type == 12 && excludeId != GameCanvas.objects[i].id) {
            linkedSprite = findById(GameCanvas.objects[i].id, 1);
            if (linkedSprite == null) {
               return false;
            }

            linkedSetId = linkedSprite.definition[7];
            linkedPath = GameCanvas.tileVerts[linkedSetId];
            if (linkedPath.length < 4) {
               return false;
            }

            int segment;
            if (fromStart) {
               segment = 0;
               pathIndex = 0;
               pathX = linkedPath[pathIndex];
               pathY = linkedPath[pathIndex + 1];
            } else {
               segment = (linkedPath.length >> 1) - 2;
               pathIndex = segment << 1;
               pathX = linkedPath[pathIndex + 2];
               pathY = linkedPath[pathIndex + 3];
            }

            if (linkedSprite.fixedX + pathX == tx && linkedSprite.fixedY + pathY == ty) {
               foundSprite = linkedSprite;
               foundIndex = segment;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * When both dx and dy are non-zero, or both are zero, neither block runs and the angle only
    * gains ANGLE_FULL.
    */
   private static int adjustAngle(int angle, int dx, int dy) {
      int result = angle;
      if (dy == 0) {
         if (dx > 0) {
            if (angle > GameCanvas.ANGLE_QUARTER && angle < GameCanvas.ANGLE_THREE_QUARTER) {
               result = angle + GameCanvas.ANGLE_HALF;
            }
         } else if (dx < 0) {
            if (angle < GameCanvas.ANGLE_QUARTER || angle > GameCanvas.ANGLE_THREE_QUARTER) {
               result = angle + GameCanvas.ANGLE_HALF;
            }

            result -= GameCanvas.ANGLE_HALF;
         }
      }

      if (dx == 0) {
         if (dy > 0) {
            if (result >= GameCanvas.ANGLE_HALF) {
               result += GameCanvas.ANGLE_HALF;
            }
         } else if (dy < 0) {
            if (result < GameCanvas.ANGLE_HALF) {
               result += GameCanvas.ANGLE_HALF;
            }

            result -= GameCanvas.ANGLE_HALF;
         }
      }

      // Adding ANGLE_FULL keeps the result non-negative. With dy 0, a positive dx turns
      // leftward-pointing edges around by ANGLE_HALF and a negative dx makes them point left. The
      // same is done on y when dx is 0.
      result += GameCanvas.ANGLE_FULL;
      return result;
   }

   /**
    * Speed 0 zeroes both components. Otherwise x takes the sine and y the quarter-shifted value of
    * angle, each multiplied by speed and shifted right by 8.
    */
   public final void setSpeedFromAngle(int speed, int angle) {
      this.speedX = speed * GameCanvas.sinFixed(angle) >> 8;
      this.speedY = speed * GameCanvas.sinFixed(GameCanvas.ANGLE_QUARTER - angle) >> 8;
   }

   /**
    * Tests sweepRect against the camera box grown by margin pixels on each side. (i / 2 << 1) - 1
    * is -1 for left and top and +1 for right and bottom, so margin 200 moves each edge out by
    * 51200. Without a current sequence, sweepRect keeps whatever its last user left in it.
    */
   private boolean isOutsideCamera(int margin) {
      if (this.animation != null && this.animation.sequence >= 0) {
         this.offsetBounds(this.computeHitBox(sweepRect));
      }

      for(int i = 0; i < 4; ++i) {
         probeRect[i] = GameCanvas.camBounds[i] + ((i / 2 << 1) - 1) * (margin << 8);
      }

      if (!intersects(probeRect, sweepRect)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Inclusive overlap of the two world boxes, where a zero-width box never overlaps. Polylines
    * are tested segment by segment, every segment when segIdx is -1. Any other overlap queues an
    * object contact packed as 8192 | id << 17 | kind.
    */
   private boolean checkContact(GameObject other, int kind, int segIdx) {
      int[] mine = this.worldBounds;
      int[] theirs = other.worldBounds;
      boolean overlap = mine[2] - mine[0] == 0 ? false : (theirs[2] - theirs[0] == 0 ? false : (mine[2] < theirs[0] ? false : (mine[0] > theirs[2] ? false : (mine[3] < theirs[1] ? false : mine[1] <= theirs[3]))));
      if (overlap) {
         if (other.type == 12) {
            GameObject seg;
            GameObject body;
            if (this.type == 12) {
               seg = this;
               body = other;
            } else {
               body = this;
               seg = other;
            }

            if (segIdx == -1) {
               boolean hit = false;
               int steps = GameCanvas.tileVerts[seg.definition[7]].length - 2 >> 1;

               for(int k = 0; k < steps; ++k) {
                  hit |= this.collideSegment(body.worldBounds, seg, k);
               }

               return hit;
            }

            return this.collideSegment(body.worldBounds, seg, segIdx);
         }

         queueHit(8192 | other.id << 17 | kind);
         return true;
      }

      return false;
   }

   /**
    * Queues the segment unless it is already this tick's recorded target; the return value still
    * reports the overlap.
    */
   private boolean collideSegment(int[] box, GameObject seg, int segIdx) {
      boolean hit = false;
      if (this.segmentHits(box, seg, segIdx)) {
         int packedSeg = 65536 | seg.id << 17 | segIdx;
         hit = true;
         if (this.targetId != seg.id) {
            queueHit(packedSeg);
            return true;
         }
      }

      return hit;
   }

   /**
    * Overlap of the box with the edge's bounding box, stretched by the polyline's own step so that
    * a moving polyline is tested over the whole tick. A segment index past the last edge returns
    * false.
    */
   private boolean segmentHits(int[] box, GameObject seg, int segIdx) {
      short slot = seg.definition[7];
      int[] path = GameCanvas.tileVerts[slot];
      int pidx;
      if ((pidx = segIdx << 1) + 4 > path.length) {
         return false;
      } else {
         int x0 = seg.fixedX + path[pidx];
         int y0 = seg.fixedY + path[pidx + 1];
         int x1 = seg.fixedX + path[pidx + 2];
         int y1 = seg.fixedY + path[pidx + 3];
         if (seg.velX >= 0) {
            x1 += seg.velX;
         } else {
            x0 += seg.velX;
         }

         if (seg.velY >= 0) {
            y1 += seg.velY;
         } else {
            y0 += seg.velY;
         }

         if (x0 > x1) {
            int tmp = x1;
            x1 = x0;
            x0 = tmp;
         }

         if (y0 > y1) {
            int tmp = y1;
            y1 = y0;
            y0 = tmp;
         }

         return overlapsRect(box, x0, y0, x1, y1);
      }
   }

   /**
    * Edges are inclusive, so boxes that only touch count as overlapping.
    */
   static boolean overlapsRect(int[] box, int x0, int y0, int x1, int y1) {
      if (box[2] < x0) {
         return false;
      } else if (box[0] > x1) {
         return false;
      } else if (box[3] < y0) {
         return false;
      } else if (box[1] > y1) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Inclusive on all four edges.
    */
   private static boolean pointInRect(int x, int y, int[] rect) {
      if (x < rect[0]) {
         return false;
      } else if (x > rect[2]) {
         return false;
      } else if (y < rect[1]) {
         return false;
      } else if (y > rect[3]) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Builds the world box from bounds plus position, pushing out only the edge on the side of the
    * motion; a zero step counts as positive. For bounds [-2048, -7424, 2048, 0] at fixedX 25600
    * with dx 512, the x span is 23552 to 28160. A zero-width or zero-height hit box gives an
    * all-zero world box, which checkContact treats as no contact.
    */
   final void updateWorldBounds(int dx, int dy, boolean flag) {
      if (this.bounds[2] - this.bounds[0] != 0 && this.bounds[3] - this.bounds[1] != 0) {
         this.worldBounds[0] = this.bounds[0] + this.fixedX;
         this.worldBounds[1] = this.bounds[1] + this.fixedY;
         this.worldBounds[2] = this.bounds[2] + this.fixedX;
         this.worldBounds[3] = this.bounds[3] + this.fixedY;
         int idxX = 0;
         int idxY = 1;
         if (dx >= 0) {
            idxX = 2;
         }

         if (dy >= 0) {
            idxY = 3;
         }

         this.worldBounds[idxX] += dx;
         this.worldBounds[idxY] += dy;
      } else {
         this.worldBounds[0] = 0;
         this.worldBounds[1] = 0;
         this.worldBounds[2] = 0;
         this.worldBounds[3] = 0;
      }

   }

   /**
    * Keeps the low 16 bits and stores slot from bit 17, clearing bit 16; recordPrevious reads the
    * slot back with >> 17.
    */
   private void setTargetSlot(int slot) {
      this.packedInfo &= 65535;
      this.packedInfo |= slot << 17;
   }

   private void addFlags(int bits) {
      this.packedInfo |= bits;
   }

   /**
    * For object contacts (bit 8192) it drops bits 512 to 4096 and swaps bits 2 and 8. A contact
    * with bit 8 and any of 65536, 16384 or 8192 becomes the blocker. Until a positive blocker id
    * is known, each contact stores its bits and slot. After that, later contacts add only their
    * low four bits, so lastSlot stays on the supporting segment.
    */
   private void setFlagsAndTarget(int target, int bits, int slot) {
      int work = bits;
      int extra = 0;
      int tmp;
      if ((work & 8192) != 0) {
         tmp = work & -7681;
         if ((tmp & 2) != 0) {
            tmp &= -3;
            extra = 8;
         }

         if ((tmp & 8) != 0) {
            tmp &= -9;
            extra |= 2;
         }

         tmp &= -7681;
         work = tmp | extra;
      }

      tmp = work;
      if ((work & 90112) != 0 && (tmp & 8) != 0) {
         this.blockingId = target;
         this.addFlags(tmp);
         this.setTargetSlot(slot);
      }

      if (this.blockingId <= 0) {
         this.addFlags(tmp);
         this.setTargetSlot(slot);
      } else {
         this.addFlags(tmp & 15);
      }

      this.targetId = target;
   }

   /**
    * Standing on something means flag 1024 plus a blockingId recorded this tick, where 0 counts as
    * recorded.
    */
   public final boolean hasBlocker() {
      if (this.hasFlag(1024) && this.blockingId >= 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Probes 48 px (12288) straight down with no x motion against the list-1 polylines. If that
    * finds support the move is committed; otherwise the original step is restored. recordPrevious
    * runs first, so last tick's contact is shifted into the last* fields.
    */
   public final void tryStep() {
      int savedX = this.velX;
      int savedY = this.velY;
      this.velX = 0;
      this.velY += 12288;
      this.updateWorldBounds(this.velX, this.velY, false);
      this.recordPrevious();

      int interaction;
      for(GameObject cand = listHeads[1]; cand != null; cand = cand.nextInList[1]) {
         if (cand.type == 12) {
            if ((interaction = this.classifyInteraction(cand)) != 0 && cand != this) {
               this.checkContact(cand, interaction, -1);
            }
         }
      }

      this.processPendingHits();
      if (this.hasBlocker()) {
         this.applyMovement();
      } else {
         this.velX = savedX;
         this.velY = savedY;
      }
   }

   /**
    * Starts a new collision pass by emptying the queue and moving this tick's contact into the
    * last* fields. If the blocker carries bit 67108864 or 134217728, as after deactivate(true),
    * targetId is dropped first so that lastTargetId does not point at it.
    */
   public final void recordPrevious() {
      pendingHitCount = 0;
      GameObject tgt;
      if ((tgt = GameCanvas.findObject(this.blockingId)) != null && (tgt.flags & 201326592) != 0) {
         this.targetId = -1;
      }

      this.lastTargetId = this.targetId;
      this.lastSlot = this.packedInfo >> 17;
      this.lastPackedInfo = this.packedInfo;
      this.lastBlockingId = this.blockingId;
      this.packedInfo = 0;
      this.targetId = -1;
      this.blockingId = -1;
   }

   /**
    * Ignores exact duplicates and keeps at most 19 entries; any further entries are dropped.
    */
   private static void queueHit(int hit) {
      for(int i = pendingHitCount - 1; i >= 0; --i) {
         if (pendingHits[i] == hit) {
            return;
         }
      }

      if (pendingHitCount < 19) {
         pendingHits[pendingHitCount++] = hit;
      }

   }

   /**
    * Lets the moving object veto or change a collision response. Callers read the result: 4
    * discards the correction, 5 keeps it without recording the contact, 6 makes collideWithSegment
    * use a fixed slide of 256, and 3 skips the speed reset; 1 and 7 are applied normally. Bits 128
    * and 4096 also count as landings.
    */
   private int resolveAction(GameObject other, int kind, int flagBits, int arg, boolean flag) {
      boolean landingContact = (flagBits & 8) != 0;
      boolean horizontalContact = (flagBits & 5) != 0;
      if ((flagBits & 128) != 0 || (flagBits & 4096) != 0) {
         landingContact = true;
      }

      switch(this.type) {
      case 0:
         if (this.state >= 20 && this.state <= 22) {
            return 1;
         }

         switch(kind) {
         case 1:
            if (this.type == 0 && (flagBits & 2) != 0 && other.hasFlag(262144)) {
               if (this.state == 3) {
                  this.setState(101);
               }

               return 1;
            }

            return 1;
         // Against a polyline, the player passes through objects with bit 131072 (result 4).
         // Bit-32768 edges give 7 when moving toward its facing and 6 otherwise. Edges with bit
         // 1024 are passed when moving right, and bit 2048 when moving left. Bit-128 edges deal 10
         // damage and, on a side hit, knock the player into state 5 with speedY -57600. Landing on
         // a bit-4096 edge enters state 20.
         case 5:
            if (other.hasFlag(131072)) {
               return 4;
            }

            blocker = GameCanvas.findObject(this.blockingId);
            if ((flagBits & 32768) != 0) {
               if (this.isFacingLeft() && this.speedX < 0 || !this.isFacingLeft() && this.speedX > 0) {
                  return 7;
               }

               return 6;
            }

            if (((flagBits & 1024) != 0 || (flagBits & 2048) != 0) && horizontalContact && (this.velX < 0 && (flagBits & 2048) != 0 || this.velX > 0 && (flagBits & 1024) != 0)) {
               return 4;
            }

            if ((flagBits & 128) != 0 && this.type == 0) {
               if (landingContact) {
                  this.takeHit(other, 0, 0, 0, 10);
               } else if (horizontalContact) {
                  this.takeHit(other, 0, 0, 0, 10);
                  if (this.state != 5) {
                     this.setState(5);
                     this.setSpeedY(-57600);
                  }
               }

               if ((flagBits & 128) == 0 || this.type != 0) {
                  return 5;
               }
            } else if ((flagBits & 4096) != 0 && this.type == 0) {
               if (landingContact && this.state != 20) {
                  this.setState(20);
               }

               if ((flagBits & 4096) == 0 || this.type != 0) {
                  return 5;
               }
            }

            // A landing in state 24 moves to 101 unless GameCanvas.isHeld(1). A side hit during
            // states 1 or 112 sets Player.slideActive, and a side hit while rising with a polyline
            // blocker returns 6.
            if (landingContact) {
               if (this.state == 24 && !GameCanvas.isHeld(1)) {
                  if (this.type == 0) {
                     this.setState(101);
                  }

                  return 1;
               }

               return 1;
            }

            if (horizontalContact) {
               if ((this.state == 1 || this.state == 112) && this.type == 0) {
                  Player.slideActive = true;
               }

               if (this.hasBlocker() && blocker.type == 12 && this.velY < 0) {
                  return 6;
               }
            }

            return 1;
         default:
            return 1;
         }
      // A projectile passes through bit-16 edges when its owner is type 0; any other contact sets
      // state 20 and returns 6.
      case 50:
         if (this.owner != null && this.owner.type == 0 && (flagBits & 16) != 0) {
            return 4;
         } else {
            if (this.state != 20) {
               this.setState(20);
            }

            return 6;
         }
      default:
         return 1;
      }
   }

   /**
    * Configures the new object and links it into list 1, the list that id lookups and area scans
    * walk.
    */
   public static GameObject create(int type, int unused, short[] data) {
      GameObject obj = new GameObject();
      obj.configure(type, data);
      addToList(obj, 1);
      return obj;
   }

   /**
    * Stores the current frame's root offset as the baseline that updatePhysics compares against,
    * then advances the animation by 50.
    */
   final void updateAnimation() {
      if (this.hasFlag(256)) {
         this.offsetX = this.getAnimX() << 8;
         this.offsetY = this.getAnimY() << 8;
      }

      this.animation.update(50);
   }

   private int[] computeHitBox(int[] box) {
      // For example, width 16 and height 29 give
      // [-8,-29,8,0] px, stored as [-2048,-7424,2048,0]. An odd width rounds the left edge outward
      // (13 gives -7 and 6).
      box[0] = -this.width >> 1;
      box[1] = -this.height;
      box[2] = this.width >> 1;
      box[3] = 0;

      for(int i = 0; i < 4; ++i) {
         box[i] <<= 8;
      }

      return box;
   }

   public final void clearMotion() {
      this.pitchSpeed = 0;
      this.rollSpeed = 0;
      this.thrust = 0;
      this.turnRate = 0;
      this.speedY = 0;
      this.speedX = 0;
   }

   /**
    * x moves only when no wall was flagged this tick, or when the step leads away from it;
    * blockedRight is set for a wall at or left of the origin. A player touching a wall has its
    * pose reset and, if standing on something, enters state 24 and is lifted 2 px. Both wall flags
    * are cleared on every call, and y always moves.
    */
   private void applyMovement() {
      if (!this.hasFlag(2048)) {
         if (!this.blockedRight && !this.blockedLeft || this.blockedRight && this.velX > 0 || this.blockedLeft && this.velX < 0) {
            this.fixedX += this.velX;
         }

         if (this.type == 0 && (this.blockedRight || this.blockedLeft)) {
            GameCanvas.player.resetPose();
            if (this.hasBlocker()) {
               this.setState(24);
               GameCanvas.player.fixedY -= 512;
            }
         }

         this.blockedLeft = false;
         this.blockedRight = false;
         this.fixedY += this.velY;
      }
   }

   final boolean hasFlag(int bits) {
      if ((this.flags & bits) != 0) {
         return true;
      } else {
         return false;
      }
   }

   final void addFlag(int bits) {
      this.flags |= bits;
   }

   final void removeFlag(int bits) {
      this.flags &= ~bits;
   }

   /**
    * Bit 0 of the animation's zOrder holds the facing, so an animation must exist.
    */
   public final boolean isFacingLeft() {
      if ((this.animation.zOrder & 1) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public final void setFacingLeft(boolean left) {
      if (left) {
         this.animation.zOrder |= 1;
      } else {
         this.animation.zOrder &= -2;
      }

   }

   final void setSpeedX(int value) {
      if (this.speedX != value) {
         this.speedX = value;
      }

   }

   final void setSpeedY(int value) {
      if (this.speedY != value) {
         this.speedY = value;
      }

   }

   /**
    * rate * 50 / 1000, so a rate of 128000 adds 6400.
    */
   final void accelerate(int rate) {
      this.speedX += rate * 50 / 1000;
   }

   /**
    * Same displacement updatePhysics computes inline: the scaled speed plus rate * 2500 / 2 /
    * 1000000.
    */
   static int stepMotion(int value, int rate) {
      return GameCanvas.mulFixed(value, 12) + (rate * 50 * 50 >> 1) / 1000 / 1000;
   }

   static int perTick(int value) {
      return GameCanvas.mulFixed(value, 12);
   }

   public final int directionalValue(int value) {
      return (this.animation.zOrder & 1) != 0 ? -value : value;
   }

   /**
    * Caps speed only in the facing direction; motion the other way is not limited.
    */
   public final void clampSpeedX(int limit) {
      if ((this.animation.zOrder & 1) == 0 && this.speedX > limit) {
         this.speedX = limit;
      } else if ((this.animation.zOrder & 1) != 0 && this.speedX < -limit) {
         this.speedX = -limit;
      }

   }

   /**
    * Current frame's x offset in pixels, mirrored when facing left; 0 when there is no sprite or
    * sequence.
    */
   private int getAnimX() {
      if (this.animation.animation != null && this.animation.sequence != -1) {
         return (this.isFacingLeft() ? -1 : 1) * this.animation.animation.getFrameOffsetX(this.animation.sequence, this.animation.frame);
      } else {
         return 0;
      }
   }

   private int getAnimY() {
      if (this.animation.animation != null && this.animation.sequence != -1) {
         return this.animation.animation.getFrameOffsetY(this.animation.sequence, this.animation.frame);
      } else {
         return 0;
      }
   }

   /**
    * Fills and returns this object's screenBounds, which the next call on the same object
    * overwrites, so use each result first. A null box gives a zero-size box at the origin.
    */
   final int[] toWorldBounds(int[] box) {
      if (box != null) {
         this.screenBounds[0] = this.fixedX + box[0];
         this.screenBounds[1] = this.fixedY + box[1];
         this.screenBounds[2] = this.fixedX + box[2];
         this.screenBounds[3] = this.fixedY + box[3];
      } else {
         this.screenBounds[0] = this.fixedX;
         this.screenBounds[1] = this.fixedY;
         this.screenBounds[2] = this.fixedX;
         this.screenBounds[3] = this.fixedY;
      }

      return this.screenBounds;
   }

   /**
    * Converts the box to world units in place and returns the same array.
    */
   private int[] offsetBounds(int[] box) {
      box[0] = this.fixedX + box[0];
      box[1] = this.fixedY + box[1];
      box[2] = this.fixedX + box[2];
      box[3] = this.fixedY + box[3];
      return box;
   }

   /**
    * Polylines take their box from definition[8] to [11] (offset and size in pixels), and areas
    * from size [6] and [7] anchored at the origin. Types 1, 3, 4, 9, 10, 11, 16, 17, 18 and 19
    * always use width and height; other types do so only once their animation has a sequence. The
    * world box is rebuilt with the current step in every case.
    */
   void refreshBounds() {
      if (this.type == 12) {
         this.bounds[0] = this.definition[8] << 8;
         this.bounds[1] = this.definition[9] << 8;
         this.bounds[2] = this.definition[8] + this.definition[10] << 8;
         this.bounds[3] = this.definition[9] + this.definition[11] << 8;
      } else if (this.type == 13) {
         this.bounds[0] = 0;
         this.bounds[1] = 0;
         this.bounds[2] = this.definition[6] << 8;
         this.bounds[3] = this.definition[7] << 8;
      } else if (this.type == 8 || this.type == 6) {
         // types 6 and 8 keep their current bounds
      } else if (this.type != 3 && this.type != 4 && this.type != 1 && this.type != 9 && this.type != 10 && this.type != 11 && this.type != 16 && this.type != 17 && this.type != 18 && this.type != 19) {
         if (this.animation != null && this.animation.sequence >= 0) {
            this.computeHitBox(this.bounds);
         }
      } else {
         this.computeHitBox(this.bounds);
      }

      this.updateWorldBounds(this.velX, this.velY, false);
   }
}
