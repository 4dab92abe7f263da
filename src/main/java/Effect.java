/*
 * Runs one shot fired by an Enemy actor from a point near it toward a target object or, with none,
 * a screen edge or the actor's pet. The constructor maps the actor type to a kind, and setKind
 * fills in that kind's animations, step size and state ids. attachTarget fires: it may retarget to
 * the closest object on the line, vets actor and target states, spends an ammo slot and sets both
 * sides' states and animations. step then moves the shot once per call in 16.16 fixed point until
 * it hits, overshoots or leaves the screen, and render draws it.
 */
import javax.microedition.lcdui.Image;

public final class Effect {
   /**
    * Kind 0 refuses Enemy targets of type 3 and falls back to no target. Any other non-null object
    * is kept, and null stays null because it fails both instanceof tests. updateTarget then
    * recomputes the aim point and offsets, which is why step calls this each frame to follow a
    * moving target; the result is always true.
    */
   public final boolean setTarget(GameObject newTarget) {
      if (newTarget instanceof Enemy) {
         if (this.kind == 0 && newTarget.type == 3) {
            this.target = null;
         } else {
            this.target = (Enemy)newTarget;
         }
      } else if (newTarget instanceof GameObject) {
         this.target = newTarget;
      } else {
         this.target = null;
      }

      this.updateTarget();
      return true;
   }

   /**
    * The actor's type picks the kind: type 0 gives kind 0, 6 gives 5, 2 gives 14, 3 gives 2 and 5
    * gives 4. Other types get no setKind call, so kind stays 0 and the animation fields stay null.
    */
   public Effect(Enemy actor) {
      this.actor = actor;
      this.settled = false;
      Animation.loadImages();
      if (this.actor.type == 0) {
         this.setKind(0);
      } else if (this.actor.type == 6) {
         this.setKind(5);
      } else if (this.actor.type == 2) {
         this.setKind(14);
      } else if (this.actor.type == 3) {
         this.setKind(2);
      } else if (this.actor.type == 5) {
         this.setKind(4);
         // Set after setKind because setupAnim writes speedLimit 100 for kind 4 and would
         // overwrite this value.
         this.speedLimit = 140;
      }

   }

   /**
    * Sets offsetX/offsetY to one step of segmentSize pixels along the line from (x, y) to the aim
    * point, in 16.16 fixed point: each difference is divided by the distance and scaled by
    * segmentSize. Example: from (0, 0) to (30, 40) with a distance of 50 and segmentSize 10 gives
    * offsets of 6 and 8 pixels. For coinciding points the differences are 0, so the offsets are 0
    * whatever the distance.
    */
   public final void computeOffsets(int x, int y) {
      int dist = Geometry.distance(x, this.targetX, y, this.targetY);
      int fromX = Geometry.intToFixed(x);
      int fromY = Geometry.intToFixed(y);
      int toX = Geometry.intToFixed(this.targetX);
      int toY = Geometry.intToFixed(this.targetY);
      int fixedDist = Geometry.intToFixed(dist);
      this.offsetX = Geometry.scaledRatio(fromX, toX, fixedDist, Geometry.intToFixed(this.segmentSize));
      this.offsetY = Geometry.scaledRatio(fromY, toY, fixedDist, Geometry.intToFixed(this.segmentSize));
   }

   /**
    * Works out the aim point (targetX, targetY) in screen coordinates, which are world coordinates
    * minus the GameLevel scroll. It resets the start to the actor's centre and recomputes the
    * offsets from there. A target is aimed at at its centre. With no target, a type 0 actor aims
    * at the screen edge it faces, level with its own centre, and a type 6 actor aims at its pet's
    * centre; other actors keep the previous aim point.
    */
   public final void updateTarget() {
      if (this.target == null) {
         if (this.actor.type == 0) {
            switch(this.actor.facing) {
               case 0:
                  this.targetY = this.actor.posY - GameLevel.scrollY + (TileTable.heights[this.actor.type] >> 1);
                  this.targetX = 0;
                  break;
               case 1:
                  this.targetY = this.actor.posY - GameLevel.scrollY + (TileTable.heights[this.actor.type] >> 1);
                  // One past the width, as screenHeight + 1 is below, so the aim point lies beyond
                  // the edge where step's off-screen test settles the shot.
                  this.targetX = GameScreen.screenWidth + 1;
                  break;
               case 2:
                  this.targetY = 0;
                  this.targetX = this.actor.posX - GameLevel.scrollX + (TileTable.widths[this.actor.type] >> 1);
                  break;
               case 3:
                  this.targetY = GameScreen.screenHeight + 1;
                  this.targetX = this.actor.posX - GameLevel.scrollX + (TileTable.widths[this.actor.type] >> 1);
            }
         } else if (this.actor.type == 6) {
            this.targetX = ((Rider)this.actor).pet.posX - GameLevel.scrollX + (TileTable.widths[((Rider)this.actor).pet.type] >> 1);
            this.targetY = ((Rider)this.actor).pet.posY - GameLevel.scrollY + (TileTable.heights[((Rider)this.actor).pet.type] >> 1);
         }
      } else {
         // SizedObjects supply their own size; other targets use the tile tables. Both
         // coordinates are halved to reach the centre.
         this.targetY = this.target.posY - GameLevel.scrollY + (((target instanceof SizedObject) ? ((SizedObject)(target)).height : TileTable.heights[target.type])>> 1);
         this.targetX = this.target.posX - GameLevel.scrollX + (((target instanceof SizedObject) ? ((SizedObject)(target)).width : TileTable.widths[target.type])>> 1);
      }

      // A type 6 actor keeps the start set by attachTarget or step, a point 2 pixels above posY
      // rather than its centre.
      if (this.actor.type != 6) {
         this.startX = this.actor.posX - GameLevel.scrollX + (TileTable.widths[this.actor.type] >> 1);
         this.startY = this.actor.posY - GameLevel.scrollY + (TileTable.heights[this.actor.type] >> 1);
      }

      this.computeOffsets(this.startX, this.startY);
   }

   /**
    * Fires the shot. The start is the actor's horizontal centre at 10 pixels below its top, or 2
    * above for type 6. Every check below must pass before the actor's state changes and the shot
    * is placed. An early return leaves the actor state and shot position as they were, although a
    * retarget from the closest-object search stays in place.
    */
   public final void attachTarget() {
      this.frameCounter = 0;
      this.startX = this.actor.posX - GameLevel.scrollX + (TileTable.widths[this.actor.type] >> 1);
      this.startY = this.actor.posY - GameLevel.scrollY + (this.actor.type != 6 ? 10 : -2);
      // Except on level type 6 or for actor type 5, the nearest object on the line from start to
      // aim point becomes the target. The search takes world coordinates, so the scroll is added
      // back. A type 65 CompositeObject with a child is replaced by that child, and updateTarget
      // re-aims at the new target.
      if (GameLevel.levelType != 6 && this.actor.type != 5) {
         GameObject found;
         if ((found = GameLevel.findClosest(this.startX + GameLevel.scrollX, this.startY + GameLevel.scrollY, this.targetX + GameLevel.scrollX, this.targetY + GameLevel.scrollY, this.actor)) != null && !found.equals(this.target)) {
            if (found.type == 65 && ((CompositeObject)found).child != null) {
               found = ((CompositeObject)found).child;
            }

            this.target = found;
            this.updateTarget();
         }
      }

      // Only continues when the actor or the target is of type 0 or 6; other actors with no
      // target stop here.
      if (this.actor.type != 0 && this.actor.type != 6 && (this.target == null || this.target.type != 0 && this.target.type != 6)) {
         return;
      }

      // The actor must be ready: in state 0, or type 0 in state 17 or 11, or type 6 or kind 1 in
      // any state but 8. The target must be none, a non-Enemy, or an Enemy outside states 17, 15,
      // 11, 13 and 16. Kinds 0 and 1 may not hit types 3 and 4. A type 0 or 6 target in state 8
      // passes only when it is type 0 or its own effect is kind 2.
      if ((this.actor.state == 0 || this.actor.type == 0 && (this.actor.state == 17 || this.actor.state == 11) || (this.actor.type == 6 || this.kind == 1) && this.actor.state != 8) && (this.target == null || this.target instanceof Enemy && ((Enemy)this.target).state != 17 && ((Enemy)this.target).state != 15 && ((Enemy)this.target).state != 11 && ((Enemy)this.target).state != 13 && ((Enemy)this.target).state != 16 && (this.target.type != 3 && this.target.type != 4 || this.kind != 0 && this.kind != 1) && ((this.target.type == 0 || this.target.type == 6) && (((Enemy)this.target).state != 8 || ((Enemy)this.target).state == 8 && (((Enemy)this.target).effect.kind == 2 || ((Enemy)this.target).type != 6)) || this.target.type != 0 && this.target.type != 6) || !(this.target instanceof Enemy))) {
         if (this.target != null && this.target.type == 5 && ((Enemy)this.target).state == 8) {
            return;
         }

         if (this.target != null && this.target instanceof Enemy && ((Enemy)this.target).state == 18) {
            return;
         }

         if (this.target != null && this.target instanceof Rider && Rider.attacking) {
            return;
         }

         if (!ObjectManager.isVisible(this.actor)) {
            return;
         }

         // Any of the low 16 flag bits blocks firing; the 65536 flag that step sets lies outside
         // this mask and does not.
         if (this.target != null && (this.target.flags & '\uffff') != 0) {
            return;
         }

         // For type 0 and 6 actors hitting a real target (neither type 58 nor an Overlay),
         // Enemy.slots[kind] counts the remaining shots. A positive count is decremented. At
         // exactly 0 the actor releases the slot and nothing fires. A negative count passes
         // untouched.
         if ((this.actor.type == 6 || this.actor.type == 0) && this.target != null && this.target.type != 58 && !(this.target instanceof Overlay)) {
            if (Enemy.slots[this.kind] > 0) {
               --Enemy.slots[this.kind];
            } else if (Enemy.slots[this.kind] == 0) {
               this.actor.releaseSlot(this.kind);
               return;
            }
         }

         // Type 6 actors always play the shot sound; type 0 actors play it unless kind 1 fires
         // with no Enemy target.
         if (this.actor.type == 0 && (this.target != null && this.target instanceof Enemy || this.kind != 1) || this.actor.type == 6) {
            // The theme, if it holds the player, is stopped before the shot sound plays.
            if (GameScreen.sound.currentSound == 0) {
               GameScreen.sound.stop();
            }

            GameScreen.sound.playOnce(1);
         }

         // Firing ends a mimicry once. The actor takes its own look again, and its x position
         // shifts so the centre stays where the mimicked type's centre was.
         if (this.actor.type == 0 && Enemy.mimicking && this.kind != 1) {
            Enemy.mimicking = false;
            this.actor.setFrame(0, 0);
            // Example: with an own width of 16 and a mimicked width of 24, posX changes by -(8 -
            // 12), moving 4 pixels right.
            this.actor.posX -= (TileTable.widths[this.actor.type] >> 1) - (TileTable.widths[Enemy.mimicType] >> 1);
         }

         // The actor's state follows the kind: 9 for kind 1, 10 for kind 0, and 8 for every other
         // kind.
         if (this.kind == 1) {
            this.actor.setState(9);
         } else if (this.kind == 0) {
            this.actor.setState(10);
         } else {
            this.actor.setState(8);
         }

         // Clearing settled restarts travel in step; the main animation starts at the current tick
         // and becomes the actor's marker.
         this.settled = false;
         this.mainAnim.timestamp = GameScreen.tick;
         this.actor.marker = this.mainAnim;
         // An Enemy target reacts unless kind 0 meets target type 5 or 3. Its timer animation is
         // replaced: a Rider with shield left gets animation 21, and others get a fresh animation
         // of secondAnim's kind, or none when the kind has no second animation.
         if (this.target != null && this.target instanceof Enemy && (this.kind != 0 || this.target.type != 5) && (this.kind != 0 || this.target.type != 3)) {
            ((Enemy)this.target).timer = null;
            if (this.target instanceof Rider && Rider.shield > 0) {
               ((Enemy)this.target).timer = new Animation(21);
               ((Enemy)(this.target)).timer.timestamp = GameScreen.tick;
            } else {
               ((Enemy)this.target).timer = this.secondAnim != null ? new Animation(this.secondAnim.kind) : null;
               if (((Enemy)this.target).timer != null) {
                  ((Enemy)(this.target)).timer.timestamp = GameScreen.tick;
               }
            }

            // The target records the actor as its owner. It then takes state 11 from a type 5
            // actor, 13 from kind 4 unless it is type 6, and otherwise the kind's animId.
            this.target.owner = this.actor;
            if (this.actor.type == 5) {
               ((Enemy)this.target).setState(11);
            } else if (this.target.type != 6 && this.kind == 4) {
               ((Enemy)this.target).setState(13);
            } else {
               ((Enemy)this.target).setState(this.animId);
            }
         } else if (this.target instanceof GameObject) {
            // Any other target, including an Enemy the branch above skipped, gets a fresh
            // animation: kind 8 for a type 6 actor, and otherwise secondAnim's kind. Only a type 6
            // actor against a type 58 object or an Overlay skips this, and instead sets the
            // GameObject fall statics to 1 and 16.
            if (this.target.type != 58 && !(this.target instanceof Overlay) || this.actor.type != 6) {
               this.target.animation = null;
               if (this.actor.type == 6) {
                  this.target.animation = new Animation(8);
               } else {
                  this.target.animation = this.secondAnim != null ? new Animation(this.secondAnim.kind) : null;
               }

               if (this.target.animation != null) {
                  this.target.animation.timestamp = GameScreen.tick;
               }
            } else {
               GameObject.fallDelta = 1;
               GameObject.maxFallDelta = 16;
            }
         }

         // Kind 7 also launches two side shots, starting 20 pixels either side of the start.
         if (this.kind == 7) {
            this.fourthAnim.x = Geometry.intToFixed(this.startX + 20);
            this.fourthAnim.y = Geometry.intToFixed(this.startY);
            this.fifthAnim.x = Geometry.intToFixed(this.startX - 20);
            this.fifthAnim.y = Geometry.intToFixed(this.startY);
         }

         // lastX/lastY hold the shot's current position in 16.16 fixed point, starting at the
         // muzzle.
         this.lastX = Geometry.intToFixed(this.startX);
         this.lastY = Geometry.intToFixed(this.startY);
      }
   }

   /**
    * Advances the shot one frame. The start is recomputed every call, so the line's origin follows
    * the actor. While not settled, the shot moves toward the aim point and settles on a hit, an
    * overshoot or the screen edge. A settled kind 0 shot instead moves back toward the start.
    */
   public final void step() {
      this.startX = this.actor.posX - GameLevel.scrollX + (TileTable.widths[this.actor.type] >> 1);
      this.startY = this.actor.posY - GameLevel.scrollY + (this.actor.type != 6 ? 10 : -2);
      if (!this.settled) {
         Animation.pingPong = false;
         // These shots home in. setTarget re-aims at the target's current centre, and
         // computeOffsets then replaces the offsets with one step from the shot's present
         // position. offsetX/offsetY are shared, so each kind 7 side shot must add its offsets
         // straight after its own computeOffsets. The main shot's computation must come last
         // because the move below uses it.
         if (this.animType == 5 || this.animType == 9 || this.actor.type == 4 || this.actor.type == 3 || this.actor.type == 6 || this.actor.type == 5) {
            if (this.kind == 7) {
               this.setTarget(this.target);
               this.computeOffsets(Geometry.fixedToInt(this.fourthAnim.x), Geometry.fixedToInt(this.fourthAnim.y));
               this.fourthAnim.x += this.offsetX;
               this.fourthAnim.y += this.offsetY;
               this.setTarget(this.target);
               this.computeOffsets(Geometry.fixedToInt(this.fifthAnim.x), Geometry.fixedToInt(this.fifthAnim.y));
               this.fifthAnim.x += this.offsetX;
               this.fifthAnim.y += this.offsetY;
            }

            this.setTarget(this.target);
            this.computeOffsets(Geometry.fixedToInt(this.lastX), Geometry.fixedToInt(this.lastY));
         }

         // Anim types 6 and 1 are instant: the shot jumps to the aim point and settles at once.
         // Others move one step, e.g. from (100, 50) by offsets of 6 and 8 to (106, 58).
         if (this.animType != 6 && this.animType != 1) {
            this.lastX += this.offsetX;
            this.lastY += this.offsetY;
         } else {
            this.lastY = Geometry.intToFixed(this.targetY);
            this.lastX = Geometry.intToFixed(this.targetX);
            this.settled = true;
         }

         // A hit is the target containing the shot, or the shot being at least as far from the
         // start as the aim point is, which catches a shot that stepped past a small target.
         // Non-Enemy targets are flagged: with 1 normally, and with 65536 when a type 6 actor hits
         // a type 58 object or an Overlay.
         if (this.target != null && (this.target.containsPoint(Geometry.fixedToInt(this.lastX), Geometry.fixedToInt(this.lastY)) || Geometry.distance(this.startX, Geometry.fixedToInt(this.lastX), this.startY, Geometry.fixedToInt(this.lastY)) >= Geometry.distance(this.startX, this.targetX, this.startY, this.targetY))) {
            if (!(this.target instanceof Enemy)) {
               if (this.target.type != 58 && !(this.target instanceof Overlay) || this.actor.type != 6) {
                  this.target.flags |= 1;
               } else {
                  this.target.flags |= 65536;
               }
            }

            // Skipped for instant anim types 6 and 1, which are already settled by this point; the
            // others pass their holdTime to flagNearby.
            if (this.holdEnabled && !this.settled && this.target.type != 58 && !(this.target instanceof Overlay) && this.target != null) {
               GameLevel.flagNearby(this.target, this.holdTime);
            }

            this.settled = true;
            return;
         }

         // Without a target, a type 6 shot settles on entering the pet. Any other shot settles on
         // reaching or passing a screen edge, at 0 or at the width or height.
         if (this.target == null) {
            if (this.actor.type == 6) {
               if (((Rider)this.actor).pet.containsPoint(Geometry.fixedToInt(this.lastX), Geometry.fixedToInt(this.lastY))) {
                  this.settled = true;
                  return;
               }
            } else if (Geometry.fixedToInt(this.lastX) <= 0 || Geometry.fixedToInt(this.lastX) >= GameScreen.screenWidth || Geometry.fixedToInt(this.lastY) <= 0 || Geometry.fixedToInt(this.lastY) >= GameScreen.screenHeight) {
               this.settled = true;
               return;
            }
         }
      } else if (this.kind == 0) {
         Animation.pingPong = true;
         this.lastX -= this.offsetX;
         this.lastY -= this.offsetY;
         switch(this.actor.facing) {
            case 0:
               if (this.lastX >= Geometry.intToFixed(this.startX)) {
                  this.lastX = Geometry.intToFixed(this.startX);
                  this.settled = false;
               }
               break;
            case 1:
               if (this.lastX <= Geometry.intToFixed(this.startX)) {
                  this.lastX = Geometry.intToFixed(this.startX);
                  this.settled = false;
               }
               break;
            case 2:
               if (this.lastY >= Geometry.intToFixed(this.startY)) {
                  this.lastY = Geometry.intToFixed(this.startY);
                  this.settled = false;
               }
               break;
            case 3:
               if (this.lastY <= Geometry.intToFixed(this.startY)) {
                  this.lastY = Geometry.intToFixed(this.startY);
                  this.settled = false;
               }
         }
      }

   }

   /**
    * The kind is also stored in the actor's slot byte. setupAnim runs first and reads the actor's
    * position and facing.
    */
   public final void setKind(int kind) {
      this.kind = kind;
      this.setupAnim((byte)kind);
      this.actor.slot = (byte)kind;
   }

   /**
    * Draws the shot for the given anim type after clipping to the whole screen. tipX moves the
    * line's origin 3 pixels left for facing 0 or right for facing 1; tipY stays 0. A type 6 actor
    * aimed at a type 58 object or an Overlay always gets a plain dotted line instead.
    */
   public final void drawType(int type) {
      GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      int x = Geometry.fixedToInt(this.lastX);
      int y = Geometry.fixedToInt(this.lastY);
      int tipX = 0;
      int tipY = 0;
      if (this.actor.type != 6) {
         tipX = this.actor.facing == 0 ? -3 : (this.actor.facing == 1 ? 3 : 0);
      }

      if (this.target == null || this.target.type != 58 && !(this.target instanceof Overlay) || this.actor.type != 6) {
         Animation anim;
         switch(type) {
            case 0:
               // Sprite types only position their animation, and only while the shot is on screen;
               // nothing is painted here for them.
               if (x < 0 || x > GameScreen.screenWidth || y < 0 || y > GameScreen.screenHeight) {
                  break;
               }

               anim = this.thirdAnim;
               anim.setPosition(x, y);
               break;
            case 1:
               // Type 1 is a dotted line from the muzzle to the shot, coloured by actor type.
               if (this.actor.type == 0 || this.actor.type == 6) {
                  GameScreen.graphics.setColor(16711680);
               } else if (this.actor.type == 3) {
                  GameScreen.graphics.setColor(16777215);
               } else {
                  GameScreen.graphics.setColor(255);
               }

               GameScreen.graphics.setStrokeStyle(1);
               GameScreen.graphics.drawLine(this.startX + tipX, this.startY + tipY, x, y);
               GameScreen.graphics.setStrokeStyle(0);
               break;
            case 2:
            case 3:
            case 8:
            default:
               break;
            case 4:
            case 5:
            case 18:
               // Kind 7 positions the main shot and both side shots, gated only on the main shot
               // being on screen.
               if (this.kind == 7) {
                  if (x < 0 || x > GameScreen.screenWidth || y < 0 || y > GameScreen.screenHeight) {
                     break;
                  }

                  anim = this.thirdAnim;
                  anim.setPosition(x, y);
                  anim = this.fourthAnim;
                  anim.setPosition(Geometry.fixedToInt(this.fourthAnim.x), Geometry.fixedToInt(this.fourthAnim.y));
                  anim = this.fifthAnim;
                  anim.setPosition(Geometry.fixedToInt(this.fifthAnim.x), Geometry.fixedToInt(this.fifthAnim.y));
                  break;
               }

               if (x < 0 || x > GameScreen.screenWidth || y < 0 || y > GameScreen.screenHeight) {
                  break;
               }

               anim = this.thirdAnim;
               anim.setPosition(x, y);
               break;
            case 6:
               // Type 6 draws a beam of three parallel lines, the centre one and one a pixel to
               // each side, then a jagged bolt over it.
               int length = Geometry.distance(this.startX, x, this.startY, y);
               GameScreen.graphics.setColor(255);
               GameScreen.graphics.setStrokeStyle(0);
               GameScreen.graphics.drawLine(this.startX + tipX, this.startY + tipY, x, y);
               GameScreen.graphics.setColor(0);
               GameScreen.graphics.drawLine(this.startX + tipX - 1, this.startY - 1 + tipY, x - 1, y - 1);
               GameScreen.graphics.drawLine(this.startX + tipX + 1, this.startY + 1 + tipY, x + 1, y + 1);
               // One point per segmentSize pixels, plus one. For example, length 45 and
               // segmentSize 10 give 5 points: the start, 3 jittered inner points and the shot.
               // Under segmentSize there is a single point, overwritten by the shot position, so
               // no bolt line is drawn.
               byte segments = (byte)(length / this.segmentSize + 1);
               int[][] points = new int[segments][2];

               // jagged bolt: each inner point is jittered alternately to either side of the straight line
               for(int pass = 0; pass < 1; ++pass) {
                  int side = pass == 0 ? -1 : 1;
                  points[0][0] = this.startX + tipX;
                  points[0][1] = this.startY + tipY;

                  for(int n = 1; n < segments - 1; ++n) {
                     // Each inner point sits n steps along the offset direction, pushed 4 or 8
                     // pixels, picked by the low random bit, on the current side.
                     points[n][0] = this.startX + (Geometry.fixedToInt(this.offsetX) * n + ((GameScreen.random.nextInt() & 1) + 1) * (4 * side));
                     points[n][1] = this.startY + (Geometry.fixedToInt(this.offsetY) * n + ((GameScreen.random.nextInt() & 1) + 1) * (4 * side));
                     side = side == 1 ? -1 : 1;
                  }

                  points[segments - 1][0] = x;
                  points[segments - 1][1] = y;
                  GameScreen.graphics.setColor(16776960);

                  for(int n = 0; n < segments - 1; ++n) {
                     GameScreen.graphics.drawLine(points[n][0], points[n][1], points[n + 1][0], points[n + 1][1]);
                  }
               }

               break;
            // Type 7 draws a three-line beam in other colours, with no bolt.
            case 7:
               GameScreen.graphics.setColor(16777215);
               GameScreen.graphics.drawLine(this.startX + tipX, this.startY + tipY, x, y);
               GameScreen.graphics.setColor(16711680);
               GameScreen.graphics.drawLine(this.startX + tipX - 1, this.startY - 1 + tipY, x - 1, y - 1);
               GameScreen.graphics.drawLine(this.startX + tipX + 1, this.startY + 1 + tipY, x + 1, y + 1);
               break;
            case 9:
               // Type 9 marks the shot with a small rectangle at its position.
               GameScreen.graphics.setColor(526344);
               GameScreen.graphics.drawRect(x, y, 1, 1);
         }
      } else {
         GameScreen.graphics.setColor((int) 8947967);
         GameScreen.graphics.setStrokeStyle(1);
         GameScreen.graphics.drawLine(this.startX + tipX, this.startY + tipY, x, y);
         GameScreen.graphics.setStrokeStyle(0);
      }

   }

   /**
    * Sets the muzzle and the kind's animations and parameters. The hero takes its centre from the
    * type 0 tile sizes. Other actors use their horizontal centre, at 10 pixels below the top, or 2
    * above for type 6. Non-type 6 actors then shift the start half a tile toward facings 0, 1 and
    * 2, while facing 3 leaves it. Kinds missing from the switch keep earlier values.
    */
   public final void setupAnim(byte newKind) {
      if (this.actor == GameLevel.hero) {
         this.startX = this.actor.posX - GameLevel.scrollX + (TileTable.widths[0] >> 1);
      } else {
         this.startX = this.actor.posX - GameLevel.scrollX + (TileTable.widths[this.actor.type] >> 1);
      }

      if (this.actor == GameLevel.hero) {
         this.startY = this.actor.posY - GameLevel.scrollY + (TileTable.heights[0] >> 1);
      } else {
         this.startY = this.actor.posY - GameLevel.scrollY + (this.actor.type != 6 ? 10 : -2);
      }

      if (this.actor.type != 6) {
         switch(this.actor.facing) {
            case 0:
               this.startX -= TileTable.widths[this.actor.type] >> 1;
               break;
            case 1:
               this.startX += TileTable.widths[this.actor.type] >> 1;
               break;
            case 2:
               this.startY -= TileTable.heights[this.actor.type] >> 1;
         }
      }

      switch(newKind) {
         case 0:
            this.mainAnim = new Animation(0);
            this.thirdAnim = new Animation(1);
            this.secondAnim = null;
            this.animType = 0;
            this.segmentSize = 10;
            this.animId = 12;
            this.lifeFrames = 4;
            this.speedLimit = 200;
            break;
         case 1:
            this.mainAnim = new Animation(10);
            this.secondAnim = new Animation(11);
            this.animType = 2;
            this.segmentSize = 20;
            this.animId = 14;
            this.lifeFrames = 2;
            this.speedLimit = 100;
            break;
         case 2:
            this.mainAnim = new Animation(3);
            this.secondAnim = new Animation(5);
            this.animType = 1;
            this.segmentSize = 20;
            this.animId = 11;
            this.lifeFrames = 4;
            this.speedLimit = 100;
            break;
         case 3:
         case 8:
            this.mainAnim = new Animation(12);
            this.secondAnim = new Animation(13);
            this.animType = 6;
            this.segmentSize = 20;
            this.animId = 11;
            this.lifeFrames = GameLevel.levelType == 0 ? 40 : 51;
            this.speedLimit = 100;
            break;
         case 4:
            this.mainAnim = new Animation(6);
            this.secondAnim = new Animation(8);
            this.thirdAnim = new Animation(9);
            this.animType = 5;
            this.segmentSize = 10;
            this.animId = 13;
            this.lifeFrames = 201;
            this.speedLimit = 100;
            break;
         case 5:
            this.mainAnim = new Animation(2);
            this.secondAnim = new Animation(5);
            this.animType = 1;
            this.segmentSize = 20;
            this.animId = 11;
            this.lifeFrames = 35;
            this.speedLimit = 100;
            break;
         case 6:
            this.mainAnim = new Animation(0);
            this.secondAnim = new Animation(7);
            this.thirdAnim = new Animation(18);
            this.animType = 18;
            this.segmentSize = 10;
            this.animId = 11;
            this.lifeFrames = 60;
            this.speedLimit = 100;
            // Kinds 6, 7 and 9 enable the hold; on a hit, step passes the hold time to
            // GameLevel.flagNearby.
            this.holdEnabled = true;
            this.holdTime = 60;
            break;
         case 7:
            this.mainAnim = new Animation(14);
            this.secondAnim = new Animation(16);
            this.thirdAnim = new Animation(15);
            this.fourthAnim = new Animation(15);
            this.fifthAnim = new Animation(15);
            this.animType = 5;
            this.segmentSize = 10;
            this.animId = 11;
            this.lifeFrames = 76;
            this.speedLimit = 100;
            this.holdEnabled = true;
            this.holdTime = 50;
            break;
         case 9:
            this.mainAnim = new Animation(17);
            this.secondAnim = new Animation(7);
            this.animType = 7;
            this.segmentSize = 10;
            this.animId = 11;
            this.lifeFrames = 201;
            this.speedLimit = 100;
            this.holdEnabled = true;
            this.holdTime = 100;
            break;
         case 14:
            this.mainAnim = new Animation(22);
            this.secondAnim = new Animation(23);
            this.animType = 9;
            this.segmentSize = 15;
            this.animId = 11;
            this.lifeFrames = 3;
            this.speedLimit = 75;
      }

   }

   public final void render() {
      this.drawType(this.animType);
   }

   /**
    * The muzzle in screen coordinates, recomputed by step, attachTarget, setupAnim and
    * updateTarget.
    */
   public int startX;
   public int startY;
   public Enemy actor;
   /**
    * Null when the shot aims at a screen edge or the pet.
    */
   public GameObject target;
   /**
    * True once travel has ended; attachTarget clears it to start a shot.
    */
   public boolean settled;
   /**
    * The per-step movement in 16.16 fixed point, also reused as scratch for the kind 7 side shots.
    */
   public int offsetX = 0;
   public int offsetY = 0;
   public int lastX = 0;
   public int lastY = 0;
   /**
    * The aim point in screen coordinates.
    */
   public int targetX = 0;
   public int targetY = 0;
   public int holdTime = 0;
   public boolean holdEnabled = false;
   /**
    * Loaded once at class initialisation from resource 4; null when that resource can't be read.
    */
   public static Image iconImage = Geometry.loadImage(4);
   public int kind = 0;
   public byte animType;
   public int animId;
   public int segmentSize;
   public int lifeFrames;
   public Animation mainAnim;
   public Animation secondAnim;
   public Animation thirdAnim;
   public Animation fourthAnim;
   public Animation fifthAnim;
   public int speedLimit = 400;
   public int lengthLimit = 24;
   public int frameCounter = 0;
   /**
    * Indexed by weapon: the ammo a full load gives (-1 never runs out) and the shop price (0 is
    * not for sale).
    */
   public static final byte[] fullAmmo = new byte[]{-1, -1, -1, 24, 10, -1, 20, 10, 30, 5};
   public static final byte[] prices = new byte[]{0, 0, 0, 10, 20, 0, 20, 30, 10, 40};
}
