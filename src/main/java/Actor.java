/*
 * Models one game object, whether the hero, an enemy, a pickup, a block or a short-lived effect,
 * together with its loaded definition, animation playback and movement. load fills an instance
 * from a level record. updateActors steps each entry of GameCanvas.actors and updateEffects steps
 * the eight GameCanvas.effects slots, each dispatching on kind to a behavior method. Behaviors
 * share static GameCanvas state (player, score, energy, lives, camera, random, key masks) and use
 * setState and setMotion to change animation and speed. advanceFrame moves the animation and
 * refreshes the per-frame hit box that intersects and attackHits compare.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Actor {
    
    // Actor state
    public byte slot;              // Actor type id, -1 when the slot is free
    /**
     * Index into GameCanvas.effects for a gunner holding its grab effect, or into
     * GameCanvas.actors for that grab effect; -1 once the link is cleared. A nonzero value also
     * lets resolveCarry block the player while the player is attacking.
     */
    public byte linkIndex;
    /**
     * Lowered by takePlayerAttack; the actor counts as defeated only when this drops below zero,
     * so 0 still leaves it alive.
     */
    public byte hitPoints;
    public byte maxHitPoints;
    /**
     * Damage this actor's attacks deal through damagePlayer; on the player actor, the amount
     * takePlayerAttack subtracts from an enemy.
     */
    public byte damage;
    /**
     * When true, resolveCarry skips pushing or blocking the player for this actor.
     */
    public boolean ignoreContact;
    public boolean platform;       // She can stand on top of it
    public boolean moving;         // Movable block flag
    /**
     * The hero's turn sets this to 2 or 1 while the camera scrolls and back to 0 after; the
     * vertical checks in isReversePressed and isForwardHeld compare it with 3 and 4.
     */
    public byte moveDirection;
    public short posX, posY;       // Position
    /**
     * Stored one higher than the trigger number passed to runTrigger; 0 means no trigger.
     */
    public byte triggerId;         // Interaction ID
    
    // Bounding area
    public short top, left, right, bottom;
    
    // Animation state
    public byte kind;              // Animation type
    /**
     * Left null by load and bound to ImageBank.banks[kind] by render or loadAttackBox; setState
     * and advanceFrame use it directly, so one of those must run first.
     */
    public ImageBank animation;    // Animation controller
    public byte state;             // Current state ID
    /**
     * Index of the current frame within the state's animation, not a tick count; frameTick counts
     * ticks inside that frame.
     */
    public int stateTime;          // State timer
    public byte frameIndex;        // Current frame
    public byte frameTick;         // Frame counter
    public boolean facingLeft;     // Flip horizontally
    public boolean mirrored;       // Flip vertically
    public boolean enabled = true; // Is active
    /**
     * Set by advanceFrame when the last frame has been passed and cleared only by setState or by
     * the hero code that extends an attack.
     */
    public boolean frameEnded;     // Animation completed
    /**
     * When false, advanceFrame holds the last frame instead of wrapping to the first; the hero
     * code also uses it to remember a held key.
     */
    public boolean looping = true; // Allow repeating animation
    
    // Physics
    public byte[] hitBox = new byte[4];    // Collision box offsets
    public byte[] attackBox = new byte[4]; // Attack hitbox (left, top, right, bottom)
    public byte velocityX, velocityY;      // Current velocity
    public byte accelX, accelY;            // Acceleration
    /**
     * Counts down by one on each update of the behaviors that use it; they only start an attack at
     * zero or below and then set it to 10.
     */
    public byte cooldown;                  // Cooldown timer

    // Reads the actor definition from the level data
    public final void load(DataInputStream stream) throws IOException {
        // The read order is the record layout: ten bytes (slot, kind, link, hit points, damage,
        // three flags, trigger, direction) and then six shorts (left, top, right, bottom, x, y),
        // 22 bytes in all.
        slot = stream.readByte();
        kind = stream.readByte();
        // For the kinds listed here the starting state is the slot id minus a base per kind, e.g.
        // kind 6 with slot 12 gives state 2; for other kinds state keeps its current value.
        if (kind == 0) {
            // For kind 0 a slot above 3 maps to 7 - slot, so slot 5 gives 2, which the next step
            // then turns into 1.
            if (slot > 3) {
                state = (byte)(7 - slot);
            }
            if (state == 2) {
                state = 1;
            }
        } else if (kind == 6) {
            state = (byte)(slot - 10);
        } else if (kind == 10) {
            state = (byte)(slot - 18);
        } else if (kind == 11) {
            state = (byte)(slot - 14);
        } else if (kind == 13) {
            state = (byte)(slot - 23);
        } else if (kind == 19) {
            state = (byte)(slot - 30);
        } else if (kind == 21) {
            state = (byte)(slot - 34);
        }
        linkIndex = stream.readByte();
        hitPoints = stream.readByte();
        // The loaded value becomes the maximum, which the heal pickup and a respawn restore the
        // player to.
        maxHitPoints = hitPoints;
        damage = stream.readByte();
        // Each flag is a byte in the record; any nonzero value counts as true.
        ignoreContact = stream.readByte() != 0;
        platform = stream.readByte() != 0;
        moving = stream.readByte() != 0;
        triggerId = stream.readByte();
        moveDirection = stream.readByte();
        left = stream.readShort();
        top = stream.readShort();
        right = stream.readShort();
        bottom = stream.readShort();
        posX = stream.readShort();
        posY = stream.readShort();
    }

    /**
     * Runs applyVelocity on each of the eight slots before the free-slot check, then dispatches by
     * kind. Any kind without its own branch, including kind 14 in states other than 7 and 8, is
     * freed once its animation ends.
     */
    public static void updateEffects() {
        for (int i = 0; i < 8; i++) {
            Actor a = GameCanvas.effects[i];
            a.applyVelocity();
            if (a.slot != -1) {
                if (a.kind == 9) {
                    a.updateTrap();
                } else if (a.kind == 14 && a.state == 7) {
                    a.updateMissile();
                } else if (a.kind == 14 && a.state == 8) {
                    a.updateGrab();
                } else if (a.kind == 17) {
                    a.updateSpring();
                } else if (a.kind == 20) {
                    a.updateHazard();
                } else if (a.frameEnded) {
                    // Remove actors when their animation is finished
                    a.slot = -1;
                    // A freed slot gets looping back to true, so a later spawn into it starts with
                    // a repeating animation unless the spawner clears the flag.
                    a.looping = true;
                }
            }
        }
    }

    private void updateHazard() {
        // Effects spawned by updateChaser play their animation once without moving; when it ends
        // they start falling at 10 per tick.
        if (velocityY == 0 && frameEnded) {
            setMotion(0, 10, 0, 0);
        }
        if (intersects(GameCanvas.player)) {
            damagePlayer(5);
            slot = -1;
        }
        // The effect is freed once it reaches the floor line at mapHeight * 16 - 8, the same line
        // the hero is clamped to.
        if (posY >= GameCanvas.mapHeight * 16 - 8) {
            slot = -1;
            looping = true;
        }
    }

    private void updateTrap() {
        // Damages on every tick of overlap, but damagePlayer ignores hits while the player is in
        // state 11, so a new hit lands only after the hurt state ends.
        if (intersects(GameCanvas.player)) {
            damagePlayer(5);
        }
        if (frameEnded) {
            slot = -1;
        }
    }

    /**
     * Freed on its first hit or at the end of its animation, whichever comes first.
     */
    private void updateMissile() {
        if (intersects(GameCanvas.player)) {
            damagePlayer(5);
            slot = -1;
        }
        if (frameEnded) {
            slot = -1;
        }
    }

    /**
     * The grab effect's linkIndex names the gunner in GameCanvas.actors that spawned it, and the
     * gunner's own state decides what a touch does.
     */
    private void updateGrab() {
        loadAttackBox();
        if (GameCanvas.player.attackHits(this)) {
            // In the gunner's state 3, a touch deals 20 and moves the gunner to state 4. It places
            // the player 17 px behind the grab on its travel side and 24 px below, then stops
            // both; e.g. velocityX 10 at posX 200 puts the player at x 183.
            if (GameCanvas.actors[linkIndex].state == 3) {
                damagePlayer(20);
                GameCanvas.actors[linkIndex].setState(4, true);
                GameCanvas.player.posX = (short) (velocityX > 0 ? posX - 17 : posX + 17);
                GameCanvas.player.posY = (short) (posY + 24);
                GameCanvas.player.setState(11, true);
                setMotion(0, 0, 0, 0);
                GameCanvas.player.setMotion(0, 0, 0, 0);
                if (stateTime >= 2) {
                    stateTime = 0;
                }
            } else if (GameCanvas.actors[linkIndex].state == 4
                    || GameCanvas.actors[linkIndex].state == 5) {
                if (stateTime >= 2) {
                    stateTime = 0;
                }
                GameCanvas.player.frameTick = 0;
            }
        }
    }

    private void updateSpring() {
        // Deals 10 and caps the player's frame tick at 2.
        if (intersects(GameCanvas.player)) {
            damagePlayer(10);
            if (GameCanvas.player.frameTick >= 2) {
                GameCanvas.player.frameTick = 2;
            }
        }
        if (frameEnded) {
            slot = -1;
        }
    }
    
    public static void updateActors() {
        int actorIndex;
        Actor a;

        actorIndex = 0;
        // An actor updates when it is enabled and either overlaps the 240x320 view or is a kind 12
        // with x velocity. Kind 3 updates even when disabled, since updateGunner disables the
        // player during its hold.
        while (actorIndex < GameCanvas.actorCount) {
            a = GameCanvas.actors[actorIndex];
            if ((a.enabled)
                    && ((a.isInScreen(GameCanvas.cameraX, GameCanvas.cameraY)) || (a.velocityX != 0 && a.kind == 12)) || a.kind == 3) {
                // resolveCarry runs before the kind behavior, so blocking, triggers and moving
                // blocks are settled before any attack checks.
                a.resolveCarry();
                switch (a.kind)
                {
                    case 1:
                        a.followPlayer();
                        break;
                    case 2:
                        a.updateDropper();
                        break;
                    case 3:
                        a.updateHero();
                        break;
                    case 4:
                    case 5:
                    case 16:
                        a.updateRunner();
                        break;
                    case 6:
                    case 13:
                    case 19:
                        a.updateIdle();
                        break;
                    case 7:
                        a.updateDrifter();
                        break;
                    case 8:
                        a.updateTurret();
                        break;
                    case 10:
                        a.updatePickup();
                        break;
                    case 12:
                        a.updateFlyer();
                        break;
                    case 14:
                        a.updateGunner(actorIndex);
                        break;
                    case 15:
                        a.updateShooter();
                        break;
                    case 18:
                        a.updateHunter();
                        break;
                    case 20:
                        a.updateChaser();
                        break;
                    case 21:
                        a.updateGuard();
                        break;
                    // Kinds without a case, such as 0, 9, 11 and 17, only get the carry and
                    // trigger handling.
                    default:
                        break;
                }
            }
        
            ++actorIndex;
        }
    }

    private void updateGuard() {
        // Deals 5 on every tick its attack box overlaps the player; damagePlayer's state 11 check
        // keeps this from landing again until the hurt state ends.
        loadAttackBox();
        if (GameCanvas.player.attackHits(this)) {
            damagePlayer(5);
        }
    }

    private void updateChaser() {
        int spawned;

        if (cooldown > 0) {
            --cooldown;
        }
        // Wakes when the player is inside the bounds rectangle and starts walking forward at 4.
        if (isWithinBounds(GameCanvas.player) && state == 0) {
            setState(1, true);
            setMotion(4, 0, 0, 0);
        }
        if (state == 1) {
            // (nextInt() >>> 1) % 100 gives 0..99, so values 31..99 (69 of 100) start an attack
            // when the player is ahead and the cooldown has run out.
            if ((GameCanvas.random.nextInt() >>> 1) % 100 > 30 && isPlayerInFront() && cooldown <= 0) {
                cooldown = 10;
                // Under 96 px horizontally it charges forward at 11; otherwise it stops and plays
                // the long attack.
                if (distanceToPlayer() < 96) {
                    // Close range attack
                    setState(2, true);
                    setMotion(11, 0, 0, 0);
                } else {
                    // Long range attack
                    setState(3, true);
                    setMotion(0, 0, 0, 0);
                }
            }
        }
        if (state == 2) {
            loadAttackBox();
            if (GameCanvas.player.attackHits(this)) {
                damagePlayer(damage);
            }
            if (frameEnded) {
                setState(0, true);
                setMotion(0, 0, 0, 0);
            }
        } else if (state == 3) {
            loadAttackBox();
            if (GameCanvas.player.attackHits(this)) {
                damagePlayer(damage);
            }
            if (frameEnded) {
                // Spawn three projectiles above the player
                setState(0, true);
                setMotion(0, 0, 0, 0);
                // Each spawn uses this actor's kind in state 4, which updateEffects sends to
                // updateHazard; with looping false the effect plays once, then falls from y 32 at
                // the player's x, x - 50 and x + 50.
                spawned = GameCanvas.spawnActor(kind, 4, GameCanvas.player.posX, 32, 0, 0, false);
                GameCanvas.effects[spawned].looping = false;
                spawned = GameCanvas.spawnActor(kind, 4, GameCanvas.player.posX - 50, 32, 0, 0, false);
                GameCanvas.effects[spawned].looping = false;
                spawned = GameCanvas.spawnActor(kind, 4, GameCanvas.player.posX + 50, 32, 0, 0, false);
                GameCanvas.effects[spawned].looping = false;
            }
        }
        // Turning at the bounds runs in every state, so the walk reverses at the patrol limits.
        bounceAtEdges();
        // Passing the dead state 5 means a hit is ignored once the death animation has started, so
        // the score is added once.
        if (takePlayerAttack(5)) {
            // Defeated
            setState(5, true);
            GameCanvas.score += 800;
            GameCanvas.checkLifeBonus();
        }
        if (state == 5 && frameEnded) {
            // Remove from actors after death
            enabled = false;
        }
    }

    private void updatePickup() {
        // enabled is cleared before the effect, so the pickup is taken only once; state comes from
        // load as slot minus 18.
        if (intersects(GameCanvas.player)) {
            // Remove pickup and apply its effect
            enabled = false;
            if (state == 0) {
                GameCanvas.score += 50;
                GameCanvas.checkLifeBonus();
            } else if (state == 1) {
                GameCanvas.lives++;
            } else if (state == 2) {
                // Recover player hp
                GameCanvas.player.hitPoints = GameCanvas.player.maxHitPoints;
            } else if (state == 3) {
                // Recover energy
                GameCanvas.energy = GameCanvas.maxEnergy;
            }
        }
    }

    private void updateShooter() {
        if (cooldown > 0) {
            --cooldown;
        }
        // Wakes on the player entering the bounds and patrols at 4 between the bounds only while
        // in state 1.
        if (isWithinBounds(GameCanvas.player) && state == 0) {
            setState(1, true);
            setMotion(4, 0, 0, 0);
        }
        if (state == 1) {
            bounceAtEdges();
        }
        // The player must be ahead and within 48 px, the shooter not dead, and the player neither
        // hurt (11), dying (16) nor in attack states 2..8.
        if ( // Make sure player in front
                isPlayerInFront()
                        // Make sure player is in range
                        && distanceToPlayer() < 48 && state != 3
                        && GameCanvas.player.state != 11 && GameCanvas.player.state != 16
                        && (GameCanvas.player.state < 2
                        || GameCanvas.player.state > 8) && cooldown <= 0) {
            cooldown = 10;
            // Passing false keeps a running attack from restarting if it is already in state 2.
            setState(2, false);
            setMotion(0, 0, 0, 0);
        }
        if (state == 2) {
            loadAttackBox();
            if (GameCanvas.player.attackHits(this)) {
                damagePlayer(damage);
            }
            if (frameEnded) {
                setState(0, true);
            }
        }
        // Defeat is state 3, worth 20 points, and the actor is disabled once that animation ends.
        if (takePlayerAttack(3)) {
            // Defeated
            setState(3, true);
            GameCanvas.score += 20;
            GameCanvas.checkLifeBonus();
        }
        if (state == 3 && frameEnded) {
            // Remove from actors after death
            enabled = false;
        }
    }

    private void updateHunter() {
        if (cooldown > 0) {
            --cooldown;
        }
        loadAttackBox();
        // Contact damage of 10, at most once per 10 updates, since the cooldown is set only on a
        // hit.
        if (GameCanvas.player.attackHits(this) && cooldown <= 0) {
            cooldown = 10;
            damagePlayer(10);
        }
    }

    private void updateRunner() {
        if (cooldown > 0) {
            --cooldown;
        }
        if (state == 2) {
            if (frameEnded) {
                // Remove from actors after death
                enabled = false;
            }
        } else {
            // Walking is set again on each idle tick, so the runner resumes speed 4 after an
            // attack stops it.
            if (state == 0) {
                setMotion(4, 0, 0, 0);
                bounceAtEdges();
            }
            // Same range and player-state checks as updateShooter; setState(1, false) avoids
            // restarting an attack already in progress.
            if ( // Make sure player in front
                    isPlayerInFront()
                            // Make sure player is in range
                            && distanceToPlayer() < 48
                            && GameCanvas.player.state != 11 && GameCanvas.player.state != 16
                            && (GameCanvas.player.state < 2
                            || GameCanvas.player.state > 8) && cooldown <= 0) {
                cooldown = 10;
                // Start attack
                setState(1, false);
                setMotion(0, 0, 0, 0);
            }
            if (state == 1) {
                loadAttackBox();
                if (GameCanvas.player.attackHits(this)) {
                    damagePlayer(damage);
                }
                if (frameEnded) {
                    setState(0, true);
                }
            }
        }
        
        // The dead state 2 is excluded inside takePlayerAttack, so the 30 points are added only
        // once.
        if (takePlayerAttack(2)) {
            // Dead
            setState(2, true);
            GameCanvas.score += 30;
            GameCanvas.checkLifeBonus();
        }
    }

    private void updateIdle() {
        if (cooldown > 0) {
            --cooldown;
        }
        // Only state 2, which load derives from the slot, is harmful; the check runs on every
        // tenth update whether or not it hits.
        if (state == 2) {
            if (cooldown <= 0) {
                cooldown = 10;
                loadAttackBox();
                if (GameCanvas.player.attackHits(this)) {
                    damagePlayer(10);
                }
            }
        }
    }

    private void updateFlyer() {
        // Always faces left, so setMotion(16, ...) below gives x velocity -16.
        if (!facingLeft) {
            facingLeft = true;
        }

        if (state == 0) {
            setMotion(16, 0, 0, 0);
        }

        // Attacks when touched while idle, unless the player is in attack states 2..8.
        if ((state == 0) &&
            intersects(GameCanvas.player) &&
            (GameCanvas.player.state < 2 || GameCanvas.player.state > 8)) {
            // Attack on contact
            setState(1, true);
        }
        if (state == 1) {
            loadAttackBox();
            if (GameCanvas.player.attackHits(this)) {
                damagePlayer(damage);
            }
            if (frameEnded) {
                setState(0, true);
            }
        }
        if (takePlayerAttack(2)) {
            // Dead
            setState(2, true);
            GameCanvas.score += 20;
            GameCanvas.checkLifeBonus();
        }
        if (state == 2 && frameEnded) {
            // Remove from actors after death
            enabled = false;
        }
        // Disabled once it passes x 0; updateActors keeps a moving kind 12 running off-screen so
        // it gets here.
        if (posX < 0) {
            enabled = false;
        }
    }

    private void updateDrifter() {
        if (cooldown > 0) {
            --cooldown;
        }
        // Wakes on the player entering the bounds and moves diagonally at 4 on each axis.
        if (isWithinBounds(GameCanvas.player) && state == 0) {
            setMotion(4, 4, 0, 0);
        }
        // Vertical motion flips when the actor goes below the player's box bottom or above its own
        // top bound; e.g. player y 200 with box bottom 10 flips it past y 210.
        if (posY > GameCanvas.player.posY + GameCanvas.player.hitBox[3] || posY < top) {
            // Reverse vertical direction at the bounds
            velocityY = (byte) -velocityY;
        }
        // Contact attack from idle, limited by the cooldown and skipped while the player is
        // attacking.
        if (state == 0 && intersects(GameCanvas.player) && (GameCanvas.player.state < 2 ||
                GameCanvas.player.state > 8) && cooldown <= 0) {
            cooldown = 10;
            setState(1, true);
        }
        if (state == 1) {
            loadAttackBox();
            if (GameCanvas.player.attackHits(this)) {
                damagePlayer(damage);
            }
            if (frameEnded) {
                setState(0, true);
            }
        }
        bounceAtEdges();
        if (takePlayerAttack(2)) {
            // Dead
            setState(2, true);
            GameCanvas.score += 20;
            GameCanvas.checkLifeBonus();
        }
        if (state == 2 && frameEnded) {
            // Remove from actors after death
            enabled = false;
        }
    }

    private void updateTurret() {
        if (cooldown > 0) {
            --cooldown;
        }
        // Besides waking, it turns toward a far player through faceTarget.
        if (isWithinBounds(GameCanvas.player) && state == 0) {
            setMotion(4, 4, 0, 0);
            faceTarget();
        }
        if (posY > GameCanvas.player.posY + GameCanvas.player.hitBox[3] || posY < top) {
            // Reverse vertical direction at the bounds
            velocityY = (byte) -velocityY;
        }
        if (state == 0 && intersects(GameCanvas.player) && cooldown <= 0) {
            cooldown = 10;
            // Values 31..99 choose state 1 (69 of 100) and 0..30 state 2; either way it stops
            // moving.
            if ((GameCanvas.random.nextInt() >>> 1) % 100 > 30) {
                setState(1, true);
            } else {
                setState(2, true);
            }
            setMotion(0, 0, 0, 0);
        }
        // Both attacks only hurt and progress while the player is outside attack states 2..8.
        if ((state == 1 || state == 2) && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8)) {
            loadAttackBox();
            if (GameCanvas.player.attackHits(this)) {
                // The second attack deals double damage
                damagePlayer((byte) (state == 1 ? damage : 2 * damage));
            }
            // Fires once, on the first tick of frame 10 of state 1; e.g. facing left at x 300 it
            // places traps at 245, 215 and 185 on the floor line, and kind 9 effects are handled
            // by updateTrap.
            if (state == 1 && stateTime == 10 && frameTick == 0) {
                // Spawn three traps on the ground in front
                int spawnX = facingLeft ? posX - 55 : posX + 55;
                int groundY = GameCanvas.mapHeight * 16 - 8;
                int step = facingLeft ? -30 : 30;
                GameCanvas.spawnActor(9, 0, spawnX, groundY, 0, 0, false);
                GameCanvas.spawnActor(9, 0, spawnX + step, groundY, 0, 0, false);
                GameCanvas.spawnActor(9, 0, spawnX + 2 * step, groundY, 0, 0, false);
            }
            // On finishing an attack it goes back to diagonal movement at 4.
            if (frameEnded) {
                setState(0, true);
                setMotion(4, 4, 0, 0);
            }
        }
        bounceAtEdges();
        // Dead state 3, worth 800.
        if (takePlayerAttack(3)) {
            // Dead
            setState(3, true);
            GameCanvas.score += 800;
            GameCanvas.checkLifeBonus();
        }
        if (state == 3 && frameEnded) {
            // Remove from actors after death
            enabled = false;
        }
    }

    private void updateGunner(int index) {
        int r;
        int spawned;

        if (cooldown > 0) {
            cooldown--;
        }

        // On level 4 the gunner only runs forward at 10 and is disabled once its box's left edge
        // reaches the right bound; setMotion is applied again whenever x velocity is not positive.
        if (GameCanvas.level == 4) {
            if (velocityX <= 0) {
                setMotion(10, 0, 0, 0);
            }
            if (posX + hitBox[0] >= right) {
                enabled = false;
                return;
            }
        } else {
            if (isWithinBounds(GameCanvas.player) && state == 0) {
                setMotion(4, 4, 0, 0);
            }
            if (posY > GameCanvas.player.posY + GameCanvas.player.hitBox[3] || posY < top) {
                // Reverse vertical direction at the bounds
                velocityY = (byte) -velocityY;
            }
            if ((state == 0) && (cooldown <= 0) && isPlayerInFront()) {
                // Start attack
                r = (GameCanvas.random.nextInt() >>> 1) % 100;
                if (r < 30) {
                    setState(1, true);
                } else if (r < 50) {
                    setState(2, true);
                } else if (r < 70) {
                    setState(3, true);
                }
                if (r < 70) {
                    setMotion(0, 0, 0, 0);
                    cooldown = 10;
                }
            }
            if (state == 1) {
                // Two kind 14 state 7 effects, handled by updateMissile, launch on the first tick
                // of frames 1 and 2, with horizontal speed 10 signed by facing.
                if (stateTime == 1 && frameTick == 0) {
                    // Shoot missile
                    GameCanvas.spawnActor(14, 7, facingLeft ? posX - 48 : posX + 48, posY - 16, 10, 0, facingLeft);
                } else if (stateTime == 2 && frameTick == 0) {
                    // Shoot missile
                    GameCanvas.spawnActor(14, 7, facingLeft ? posX - 34 : posX + 34, posY - 2, 10, 0, facingLeft);
                }
                if (frameEnded) {
                    setState(0, true);
                }
            } else if (state == 2) {
                // On the first tick of frame 9 a kind 17 effect, run by updateSpring, appears at
                // posX - 64 when facing left or posX + 71 when facing right, 42 px up.
                if (stateTime == 9 && frameTick == 0) {
                    GameCanvas.spawnActor(
                            17,
                            0,
                            facingLeft ? posX - 34 - 30 : posX + 34 + 37,
                            posY - 42,
                            0, 0, false);
                }
                if (frameEnded) {
                    setState(0, true);
                }
            } else if (state == 3) {
                // The grab effect stores this actor's index and this actor stores the effect slot,
                // so updateGrab can drive this actor's state and later steps can free the effect.
                if (stateTime == 14 && frameTick == 0) {
                    // Spawn the grabbing projectile, linked to this actor
                    spawned = GameCanvas.spawnActor(14, 8, facingLeft ? posX - 30 : posX + 30, posY - 46, 10, 0, facingLeft);
                    GameCanvas.effects[spawned].linkIndex = (byte) index;
                    linkIndex = (byte) spawned;
                }
                loadAttackBox();
                if (GameCanvas.player.attackHits(this) && (GameCanvas.player.state < 2 || GameCanvas.player.state > 8)) {
                    damagePlayer(damage);
                }
                // When the grab attack ends without catching, the effect is freed and both links
                // are reset to -1.
                if (frameEnded) {
                    setState(0, true);
                    GameCanvas.effects[linkIndex].slot = -1;
                    GameCanvas.effects[linkIndex].linkIndex = -1;
                    linkIndex = -1;
                }
            } else if (state == 4) {
                // After state 4 the gunner moves next to the player on the side the player faces,
                // the two boxes' right offsets apart, at the player's y.
                if (frameEnded) {
                    setState(5, true);
                    posX = (short) (GameCanvas.player.facingLeft
                            ? GameCanvas.player.posX - GameCanvas.player.hitBox[2] - hitBox[2]
                            : GameCanvas.player.posX + GameCanvas.player.hitBox[2] + hitBox[2]);
                    posY = GameCanvas.player.posY;
                }
            } else if (state == 5) {
                // Ending state 5 frees the grab and disables the player; updateActors still runs
                // the player's updateHero because kind 3 is updated regardless of enabled.
                if (frameEnded) {
                    setState(6, true);
                    GameCanvas.effects[linkIndex].slot = -1;
                    GameCanvas.effects[linkIndex].linkIndex = -1;
                    linkIndex = -1;
                    GameCanvas.player.enabled = false;
                }
            } else if (state == 6 && frameEnded) {
                // Release the player and knock it back
                GameCanvas.player.enabled = true;
                setState(0, true);
                GameCanvas.player.setState(11, true);
                // setMotion(-4, ...) moves the player 4 px per tick opposite to its facing.
                GameCanvas.player.setMotion(-4, 0, 0, 0);
            }

            bounceAtEdges();
            // Dead state 9, worth 800.
            if (takePlayerAttack(9)) {
                // Dead
                setState(9, true);
                GameCanvas.score += 800;
                GameCanvas.checkLifeBonus();
            }
            if (state == 9 && frameEnded) {
                // Remove from actors after death
                enabled = false;
            }
        }
    }

    private void faceTarget() {
        // Turns around only when more than 100 px away and moving away from the player; e.g. at x
        // 400 facing left with velocity -4 and the player at 550, it flips to face right with
        // velocity 4.
        if (distanceToPlayer() > 100 && ((posX < GameCanvas.player.posX && velocityX < 0 && facingLeft) || (posX > GameCanvas.player.posX && velocityX > 0 && !facingLeft))) {
            facingLeft = !facingLeft;
            velocityX = (byte)-velocityX;
        }
    }

    private void bounceAtEdges() {
        // Flips when the leading box edge is outside a bound while still heading that way; the
        // facing check stops it flipping back on the next tick while still outside.
        if (posX + hitBox[0] < left && facingLeft || posX + hitBox[2] > right && !facingLeft) {
            facingLeft = !facingLeft;
            velocityX = (byte)-velocityX;
        }
    }
    
     private boolean isPlayerInFront() {
        // Equal x counts as not in front.
        if ((GameCanvas.player.posX < posX && facingLeft) || (GameCanvas.player.posX > posX && !facingLeft)) {
            return true;
        }
        return false;
    }
     
     /**
      * Horizontal distance only; height is ignored.
      */
     private int distanceToPlayer() {
         return Math.abs(GameCanvas.player.posX - posX);
     }

    private void updateDropper() {
        // Dies on any damaging hit that takes hit points below zero; state 1 is its death
        // animation.
        if (takePlayerAttack(1)) {
            // dead
            setState(1, true);
        }
        if (frameEnded && state == 1) {
            enabled = false;
        }
    }
    
    private void followPlayer() {
        // Copies the player's facing and x velocity, then shifts by the negative of that velocity
        // while within 50 px on the side the player faces.
        facingLeft = GameCanvas.player.facingLeft;
        velocityX = GameCanvas.player.velocityX;
        if ((GameCanvas.player.facingLeft && posX - GameCanvas.player.posX < 50)
                || (!GameCanvas.player.facingLeft && GameCanvas.player.posX - posX < 50)) {
            posX -= velocityX;
        }
    }

    // Player input handling for each hero state
    private void updateHero() {
        switch (state) {
            case 0:
                // Idle regains one energy per tick, capped at maxEnergy.
                GameCanvas.energy++;
                if (GameCanvas.energy > GameCanvas.maxEnergy) {
                    GameCanvas.energy = GameCanvas.maxEnergy;
                }
                if (isReversePressed(true)) {
                    turn(0);
                    setState(0, true);
                    setMotion(0, 0, 0, 0);
                    return;
                }
                // With neither of the 4112 or 8256 masks pressed or held, only the 16388 press
                // acts: state 15 with upward speed 9 and a non-repeating animation.
                if (!GameCanvas.isPressed(4112) && !GameCanvas.isPressed(8256) && !GameCanvas.isHeld(4112) && !GameCanvas.isHeld(8256)) {
                    if (GameCanvas.isPressed(16388)) {
                        setState(15, true);
                        looping = false;
                        setMotion(0, -9, 0, 0);
                        return;
                    }
                    break;
                }
                // When keysPressed equals lastKeys and is nonzero, the hero attacks if energy is
                // at least 5, spawning an effect of its own kind in state 4; setState(2) charges
                // the 5 energy. Without energy it moves at 8 in state 1 instead.
                if (GameCanvas.lastKeys == GameCanvas.keysPressed && GameCanvas.keysPressed != 0) {
                    if (GameCanvas.energy >= 5) {
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                        return;
                    }
                    setState(1, false);
                    looping = false;
                    setMotion(8, 0, 0, 0);
                    return;
                }
                setState(1, true);
                looping = false;
                setMotion(8, 0, 0, 0);
                return;
            case 1:
                // A reverse press turns, then ends on the floor line in idle or above it in the
                // fall state 9 at speed 9.
                if (isReversePressed(true)) {
                    turn(0);
                    if (posY >= GameCanvas.mapHeight * 16 - 8) {
                        setState(0, true);
                        looping = true;
                        setMotion(0, 0, 0, 0);
                    } else {
                        setState(9, true);
                        looping = false;
                        setMotion(0, 9, 0, 0);
                    }
                } else if (!GameCanvas.isPressed(4112) && !GameCanvas.isPressed(8256)) {
                    if (GameCanvas.isPressed(16388)) {
                        // The 16388 press starts the upward attack state 5 at speed 16, but only
                        // with 5 energy; without it nothing changes.
                        if (GameCanvas.energy >= 5) {
                            setState(5, true);
                            GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                            looping = false;
                            setMotion(0, -16, 0, 0);
                        }
                    } else if (GameCanvas.isPressed(33024)) {
                        if (posY >= GameCanvas.mapHeight * 16 - 8) {
                            setState(0, true);
                            looping = true;
                            setMotion(0, 0, 0, 0);
                        } else {
                            setState(9, true);
                            looping = false;
                            setMotion(0, 9, 0, 0);
                        }
                    }
                } else if (GameCanvas.energy >= 5) {
                    setState(2, true);
                    GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                    looping = false;
                    setMotion(16, 0, 0, 0);
                }
                // The animation repeats only while 4112 or 8256 is held, so releasing them lets
                // frameEnded trigger the exits below.
                if (!GameCanvas.isHeld(4112) && !GameCanvas.isHeld(8256)) {
                    looping = false;
                } else {
                    looping = true;
                }
                // Nothing changes until the animation ends, unless all keys are up while still in
                // state 1.
                if (!frameEnded && (!GameCanvas.noKeyDown() || state != 1)) {
                    break;
                }
                // On the floor line a held key keeps moving; with none held it returns to idle.
                // Above it the hero falls.
                if (posY >= GameCanvas.mapHeight * 16 - 8) {
                    if (!looping) {
                        setState(0, true);
                        looping = true;
                        setMotion(0, 0, 0, 0);
                        return;
                    }
                    break;
                }
                setState(9, true);
                looping = false;
                setMotion(0, 9, 0, 0);
                return;
            case 2:
                // Attacks chain while energy lasts: reverse turns and repeats state 2, 16388 goes
                // up to 5, forward held goes to 3, 33024 goes down to 7.
                if (isReversePressed(true)) {
                    if (GameCanvas.energy >= 5) {
                        turn(0);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(16388)) {
                    if (GameCanvas.energy >= 5) {
                        setState(5, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(0, -16, 0, 0);
                    }
                } else if (isForwardHeld(true)) {
                    if (GameCanvas.energy >= 5) {
                        setState(3, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(33024) && GameCanvas.energy >= 5) {
                    setState(7, true);
                    GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                    looping = false;
                    setMotion(0, 16, 0, 0);
                }
                // At the end of the attack a held 4112 or 8256 continues into state 1 on the floor
                // line; otherwise it returns to idle there, and above the floor it falls.
                if (frameEnded) {
                    if (!GameCanvas.isHeld(4112) && !GameCanvas.isHeld(8256)) {
                        if (posY >= GameCanvas.mapHeight * 16 - 8) {
                            setState(0, true);
                            looping = true;
                            setMotion(0, 0, 0, 0);
                        } else {
                            setState(9, true);
                            looping = false;
                            setMotion(0, 9, 0, 0);
                        }
                    } else if (posY >= GameCanvas.mapHeight * 16 - 8) {
                        setState(1, true);
                        looping = false;
                        setMotion(8, 0, 0, 0);
                    } else {
                        setState(9, true);
                        looping = false;
                        setMotion(0, 9, 0, 0);
                    }
                    // Clearing lastKeys means the next equal-press check in states 0 and 9 needs a
                    // new matching press before it attacks.
                    if (GameCanvas.lastKeys != 0) {
                        GameCanvas.lastKeys = 0;
                        return;
                    }
                }
                break;
            case 3:
                if (isReversePressed(true)) {
                    if (GameCanvas.energy >= 5) {
                        turn(0);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        setMotion(8, 0, 0, 0);
                        looping = false;
                    }
                } else if (GameCanvas.isPressed(16388)) {
                    if (GameCanvas.energy >= 5) {
                        setState(5, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        setMotion(0, -16, 0, 0);
                        looping = false;
                    }
                } else if (GameCanvas.isPressed(33024)) {
                    if (GameCanvas.energy >= 5) {
                        setState(7, true);
                        GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                        setMotion(0, 8, 0, 0);
                        looping = false;
                    }
                } else if (isForwardHeld(true)) {
                    looping = true;
                }
                if (frameEnded) {
                    if (looping) {
                        frameEnded = false;
                        looping = false;
                    } else if (!GameCanvas.isHeld(4112) && !GameCanvas.isHeld(8256)) {
                        if (posY >= GameCanvas.mapHeight * 16 - 8) {
                            setState(0, true);
                            looping = true;
                            setMotion(0, 0, 0, 0);
                        } else {
                            setState(9, true);
                            looping = false;
                            setMotion(0, 9, 0, 0);
                        }
                    } else if (posY >= GameCanvas.mapHeight * 16 - 8) {
                        setState(1, true);
                        looping = false;
                        setMotion(8, 0, 0, 0);
                    } else {
                        setState(9, true);
                        looping = false;
                        setMotion(0, 9, 0, 0);
                    }
                    if (GameCanvas.lastKeys != 0) {
                        GameCanvas.lastKeys = 0;
                        return;
                    }
                }
                break;
            case 5:
            case 7:
                // The vertical reverse test uses moveDirection 3 or 4; it swaps between the upward
                // state 5 (speed -16) and the downward state 7 (speed 16).
                if (isReversePressed(false)) {
                    if (state == 5) {
                        if (GameCanvas.energy >= 5) {
                            setState(7, true);
                            GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                            setMotion(0, 16, 0, 0);
                        }
                    } else if (GameCanvas.energy >= 5) {
                        setState(5, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        setMotion(0, -16, 0, 0);
                    }
                    looping = false;
                } else if (GameCanvas.isPressed(4112)) {
                    if (GameCanvas.energy >= 5) {
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        turn(1);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(8256)) {
                    if (GameCanvas.energy >= 5) {
                        turn(2);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                    }
                } else if (isForwardHeld(false)) {
                    if (state == 7) {
                        if (GameCanvas.energy >= 5) {
                            setState(8, true);
                            GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                            setMotion(0, 16, 0, 0);
                        }
                    } else if (GameCanvas.energy >= 5) {
                        setState(6, true);
                        GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                        setMotion(0, -16, 0, 0);
                    }
                    looping = false;
                }
                // Vertical attacks always end in the fall state 9 at speed 9.
                if (frameEnded) {
                    setState(9, true);
                    setMotion(0, 9, 0, 0);
                    looping = false;
                    if (GameCanvas.lastKeys != 0) {
                        GameCanvas.lastKeys = 0;
                        return;
                    }
                }
                break;
            case 6:
            case 8:
                if (isReversePressed(false)) {
                    if (GameCanvas.energy >= 5) {
                        if (state == 6) {
                            setState(7, true);
                            GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                            setMotion(0, 16, 0, 0);
                        } else {
                            setState(5, true);
                            GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                            setMotion(0, -16, 0, 0);
                        }
                        looping = false;
                    }
                } else if (GameCanvas.isPressed(4112)) {
                    if (GameCanvas.energy >= 5) {
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        turn(1);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(8256)) {
                    if (GameCanvas.energy >= 5) {
                        turn(2);
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                    }
                } else if (isForwardHeld(false)) {
                    looping = true;
                }
                // As in state 3, a held forward key gives one more cycle; otherwise the hero
                // falls.
                if (frameEnded) {
                    if (looping) {
                        frameEnded = false;
                        looping = false;
                    } else {
                        setState(9, true);
                        setMotion(0, 9, 0, 0);
                    }
                    if (GameCanvas.lastKeys != 0) {
                        GameCanvas.lastKeys = 0;
                    }
                }
                break;
            case 9:
                // While falling, an equal repeated press can start an attack: 16388 goes up, 33024
                // goes down at speed 8, and 4112 or 8256 go sideways facing that key's direction.
                if (GameCanvas.lastKeys == GameCanvas.keysPressed && GameCanvas.keysPressed != 0) {
                    if (!GameCanvas.isPressed(4112) && !GameCanvas.isPressed(8256)) {
                        if (GameCanvas.isPressed(16388)) {
                            if (GameCanvas.energy >= 5) {
                                setState(5, true);
                                GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                                setMotion(0, -16, 0, 0);
                                looping = false;
                            }
                        } else if (GameCanvas.isPressed(33024) && GameCanvas.energy >= 5) {
                            setState(7, true);
                            GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                            setMotion(0, 8, 0, 0);
                            looping = false;
                        }
                    } else if (GameCanvas.energy >= 5) {
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                        if (GameCanvas.isPressed(4112)) {
                            turn(1);
                        } else {
                            turn(2);
                        }
                    }
                }
                if (state == 9) {
                    // Gravity adds 3 per tick while falling, e.g. 9, 12, 15.
                    velocityY += 3;
                }
                // advanceFrame keeps resetting the fall animation to frame 0 while above the floor
                // line, so this end mostly follows landing.
                if (frameEnded) {
                    setState(0, true);
                    setMotion(0, 0, 0, 0);
                    looping = true;
                    return;
                }
                break;
            case 11:
                // The hurt state 11, set by damagePlayer, blocks new damage until it ends, then
                // returns to idle or falling.
                if (frameEnded) {
                    if (posY >= GameCanvas.mapHeight * 16 - 8) {
                        setState(0, true);
                        looping = true;
                        setMotion(0, 0, 0, 0);
                        return;
                    }
                    setState(9, true);
                    looping = false;
                    setMotion(0, 9, 0, 0);
                    return;
                }
                break;
            case 15:
                if (GameCanvas.isPressed(33024)) {
                    if (GameCanvas.energy >= 5) {
                        setState(7, true);
                        GameCanvas.spawnActor(kind, 14, posX, posY - 5, 0, 0, facingLeft);
                        looping = false;
                        setMotion(0, 16, 0, 0);
                    }
                } else if (GameCanvas.isPressed(4112)) {
                    if (GameCanvas.energy >= 5) {
                        setState(2, true);
                        GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                        turn(1);
                        looping = false;
                        setMotion(16, 0, 0, 0);
                    }
                } else if (GameCanvas.isPressed(8256) && GameCanvas.energy >= 5) {
                    turn(2);
                    setState(2, true);
                    GameCanvas.spawnActor(kind, 4, posX, posY - 5, 0, 0, facingLeft);
                    looping = false;
                    setMotion(16, 0, 0, 0);
                }
                // A separate if, not an else: with 16388 also pressed it runs after an earlier
                // branch and replaces its state, and setState charges energy again.
                if (GameCanvas.isPressed(16388) && GameCanvas.energy >= 5) {
                    setState(5, true);
                    GameCanvas.spawnActor(kind, 13, posX, posY - 5, 0, 0, facingLeft);
                    setMotion(0, -16, 0, 0);
                    looping = false;
                }
                if (frameEnded && !looping) {
                    setState(9, true);
                    setMotion(0, 9, 0, 0);
                    looping = false;
                    return;
                }
                break;
            case 16:
                // The death knockback from killPlayer lasts only the first frame; afterwards
                // motion is stopped.
                if (stateTime > 0) {
                    setMotion(0, 0, 0, 0);
                }
                if (frameEnded) {
                    GameCanvas.lives--;
                    // Dropping below zero lives sets gameState to 6; otherwise hit points and
                    // energy refill and the hero returns to idle where it stands.
                    if (GameCanvas.lives < 0) {
                        GameCanvas.gameState = 6;
                        return;
                    }
                    System.out.println(GameCanvas.gameState);
                    GameCanvas.player.hitPoints = GameCanvas.player.maxHitPoints;
                    GameCanvas.energy = GameCanvas.maxEnergy;
                    GameCanvas.player.setState(0, true);
                    GameCanvas.player.looping = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Turns the actor (0 toggles, 1 faces left, otherwise right) and scrolls the camera after it
    private void turn(int direction) {
        boolean wasFacingLeft = this.facingLeft;
        if (direction == 0) {
            this.facingLeft = !this.facingLeft;
        } else if (direction == 1) {
            this.facingLeft = true;
        } else {
            this.facingLeft = false;
        }
        // The camera scrolls only when the facing actually changed, not for a turn(1) or turn(2)
        // that repeats the current facing.
        if (wasFacingLeft ? !this.facingLeft : this.facingLeft) {
            if (this.facingLeft) {
                // Facing left, the camera steps left 16 px per step until the hero is at least 144
                // px from its left edge or the camera reaches 0; e.g. x 200 with camera 100 takes
                // three steps to 52.
                while (posX - GameCanvas.cameraX < 144 && GameCanvas.cameraX > 0) {
                    GameCanvas.cameraX -= 16;
                    if (GameCanvas.cameraX < 0) {
                        GameCanvas.cameraX = 0;
                    }
                    GameCanvas.cameraMoved = true;
                    moveDirection = 2;
                    // Each step sets cameraMoved and calls delay(100) before the next check, so
                    // the scroll is drawn step by step.
                    CEngine.instance.game.delay(100);
                }
            } else {
                // Facing right, it steps until the hero is within 96 px of the camera's left edge
                // or the 240 px view reaches the map's right end, clamping to mapWidth * 16 - 240.
                while (posX - GameCanvas.cameraX > 96 && GameCanvas.cameraX + 240 < GameCanvas.mapWidth * 16) {
                    GameCanvas.cameraX += 16;
                    if (GameCanvas.cameraX + 240 > GameCanvas.mapWidth * 16) {
                        GameCanvas.cameraX = GameCanvas.mapWidth * 16 - 240;
                    }
                    GameCanvas.cameraMoved = true;
                    moveDirection = 1;
                    CEngine.instance.game.delay(100);
                }
            }
            // Both flags are reset after the loop, including when no step was taken.
            GameCanvas.cameraMoved = false;
            moveDirection = 0;
        }
    }

    private void damagePlayer(int amount) {
        // A player already in state 11 takes no damage, which gives invulnerability for the length
        // of the hurt animation.
        if (GameCanvas.player.state == 11) {
            return;
        }
        GameCanvas.player.setState(11, true);
        // Attackers in state 6 and kinds 6, 18 and 19 hurt without knockback; otherwise the player
        // moves 4 px per tick opposite to its facing.
        if (state != 6 && kind != 6 && kind != 19 && kind != 18) {
            // Knock the player back
            GameCanvas.player.setMotion(-4, 0, 0, 0);
        }
        GameCanvas.player.hitPoints -= amount;
        // Zero or less kills, unlike enemies, which survive at exactly 0.
        if (GameCanvas.player.hitPoints <= 0) {
            killPlayer();
        }
    }

    private static void killPlayer() {
        GameCanvas.player.setState(16, true);
        // setMotion(-8, ...) pushes the player 8 px per tick opposite to its facing.
        GameCanvas.player.setMotion(-8, 0, 0, 0);
    }

    private boolean isReversePressed(boolean horizontal) {
        if (horizontal) {
            // Horizontal: facing left checks keysPressed against 0x2040, the value of 8256; facing
            // right checks 0x1010, the value of 4112.
            if (facingLeft && (GameCanvas.keysPressed & 0x2040) != 0 || !facingLeft && (GameCanvas.keysPressed & 0x1010) != 0) {
                return true;
            }
            return false;
        }
        // Vertical: moveDirection 4 checks 0x4004 (16388), moveDirection 3 checks 0x8100 (33024).
        if (moveDirection == 4 && (GameCanvas.keysPressed & 0x4004) != 0 || moveDirection == 3 && (GameCanvas.keysPressed & 0x8100) != 0) {
            return true;
        }
        return false;
    }

    private boolean isForwardHeld(boolean horizontal) {
        if (horizontal) {
            // Uses keysDown rather than keysPressed, with each direction's mask swapped relative
            // to isReversePressed.
            if (facingLeft && (GameCanvas.keysDown & 0x1010) != 0 || !facingLeft && (GameCanvas.keysDown & 0x2040) != 0) {
                return true;
            }
            return false;
        }
        if (moveDirection == 4 && (GameCanvas.keysDown & 0x8100) != 0 || moveDirection == 3 && (GameCanvas.keysDown & 0x4004) != 0) {
            return true;
        }
        return false;
    }

    /**
     * speedX is relative to facing, with positive meaning forward; e.g. facingLeft with speedX 4
     * stores -4. Y speed and both accelerations are stored unchanged, and every value is cast to a
     * byte.
     */
    public final void setMotion(int speedX, int speedY, int accelXValue, int accelYValue) {
        accelX = (byte)accelXValue;
        accelY = (byte)accelYValue;
        velocityX = (byte)(facingLeft ? -speedX : speedX);
        velocityY = (byte)speedY;
    }

    // Handles triggers and keeps the player out of or on top of solid actors
    private void resolveCarry() {
        // Moving blocks are advanced here, so they only move on ticks when updateActors updates
        // them.
        if (moving) {
            applyVelocity();
        }
        // The hero skips all of this; it is never blocked by itself.
        if (kind == 3) {
            return;
        }
        // The trigger fires once the player's x reaches the left bound and is cleared only when
        // runTrigger returns true, so a false result retries on the next tick.
        if (triggerId != 0 && GameCanvas.player.posX >= left && CEngine.instance.game.runTrigger(triggerId - 1)) {
            triggerId = 0;
        }
        // Blocking applies while the player is not attacking (state 4 counts as not attacking) or
        // when linkIndex is nonzero, and never to moving blocks.
        if (!ignoreContact && (linkIndex != 0 || GameCanvas.player.state < 2 || GameCanvas.player.state > 8 || GameCanvas.player.state == 4)
                && intersects(GameCanvas.player) && !moving) {
            if (!platform) {
                int side = -1;
                int offset = -1;
                // A player facing this actor is placed against its near side; e.g. facing left
                // with this actor's box right at 12, x 100, and the player's box right at 8 gives
                // player x 120.
                if (isPlayerFacing() && GameCanvas.player.state != 11) {
                    side = GameCanvas.player.facingLeft ? 2 : 0;
                    offset = GameCanvas.player.facingLeft ? -GameCanvas.player.hitBox[2] : GameCanvas.player.hitBox[2];
                } else if (GameCanvas.player.state == 11) {
                    side = GameCanvas.player.velocityX > 0 ? 0 : 2;
                    offset = GameCanvas.player.velocityX > 0 ? -GameCanvas.player.hitBox[0] : GameCanvas.player.hitBox[0];
                }
                // Kinds 6, 18 and 19 do not push while in state 2.
                if (side != -1 && (kind != 6 && kind != 19 && kind != 18 || state != 2)) {
                    GameCanvas.player.posX = (short) (posX + hitBox[side] - offset);
                }
            }
            // On a platform, a player rising from below has this tick's upward move undone.
            if (platform && GameCanvas.player.velocityY < 0 && GameCanvas.player.posY > posY) {
                GameCanvas.player.posY -= GameCanvas.player.velocityY;
            }
        }
        // A falling player above posY lands halfway down the box: with box top -8 and bottom 8 the
        // height is 16 and surfaceY equals posY; a player in state 9 then goes to idle.
        if (platform && intersects(GameCanvas.player) && GameCanvas.player.velocityY > 0) {
            int height = hitBox[3] - hitBox[1];
            int surfaceY = posY + hitBox[3] - height / 2;
            if (GameCanvas.player.posY < posY) {
                GameCanvas.player.posY = (short) surfaceY;
                if (GameCanvas.player.state == 9) {
                    GameCanvas.player.setState(0, true);
                    GameCanvas.player.looping = true;
                    GameCanvas.player.setMotion(0, 0, 0, 0);
                }
            }
        }
    }

    public final void setState(int newState, boolean force) {
        // With force false, asking for the current state does nothing, so callers can request it
        // every tick without restarting the animation.
        if (!force && state == newState) {
            return;
        }

        state = (byte)newState;
        // Every change restarts the animation and clears frameEnded; hitBox keeps the old frame's
        // box until the next advanceFrame.
        stateTime = 0;
        frameIndex = animation.frameAt(state, 0);
        frameTick = 0;
        frameEnded = false;
        // The hero pays 5 energy on entering states 2, 3, 5, 6, 7 or 8, clamped at 0.
        if (kind == 3 && state >= 2 && state <= 8 && state != 4) {
            // Attacks cost energy
            GameCanvas.energy -= 5;
            if (GameCanvas.energy < 0) {
                GameCanvas.energy = 0;
            }
        }
    }

    private void applyVelocity() {
        // Acceleration is applied before position, so a new acceleration affects this tick's step.
        velocityX += accelX;
        velocityY += accelY;
        posX += velocityX;
        posY += velocityY;
        if (kind == 3) {
            // Keep the hero inside the map
            if (posX >= GameCanvas.mapWidth * 16 || posX < 0) {
                posX -= velocityX;
            }
            // Leaving the map vertically undoes the step; when falling, the hero is set on the
            // floor line, e.g. mapHeight 15 gives 232.
            if (posY >= GameCanvas.mapHeight * 16 || posY < 0) {
                posY -= velocityY;
                if (velocityY > 0) {
                    posY = (short) (GameCanvas.mapHeight * 16 - 8);
                }
            }
        }
    }

    public final boolean isInScreen(int x, int y) {
        // Inclusive overlap of the bounds with a 240x320 view whose top-left is (x, y).
        if (right >= x && left <= x + 240 && bottom >= y && top <= y + 320) {
            return true;
        }
        return false;
    }

    private boolean isWithinBounds(Actor other) {
        // Strict comparisons, so a player exactly on a bound counts as outside.
        if (other.posX > left && other.posX < right && other.posY > top && other.posY < bottom) {
            return true;
        }
        return false;
    }

    public final void render(Graphics graphics, int x, int y) {
        // The bank is bound on first draw and the frame is set from the current state's first
        // frame.
        if (animation == null) {
            animation = ImageBank.banks[kind];
            frameIndex = animation.frameAt(state, 0);
        }
        // Drawn relative to the camera; facingLeft and mirrored are passed through for flipping.
        animation.draw(graphics, posX - x, posY - y, facingLeft, mirrored, frameIndex);
    }

    public final void advanceFrame() {
        frameTick++;
        // A frame lasts frameDuration ticks; only then does stateTime move on.
        if (frameTick < animation.frameDuration(state, stateTime)) {
            return;
        }
        stateTime++;
        // Past the last frame, frameEnded is set and the animation wraps to 0 or holds the last
        // frame; e.g. with four frames, 3 becomes 4, then 0 or back to 3.
        if (stateTime >= animation.frameCount(state)) {
            frameEnded = true;
            if (looping) {
                stateTime = 0;
            } else {
                stateTime--;
            }
        }
        // A falling hero above the floor line is held on the fall's first frame.
        if (kind == 3 && state == 9 && posY < GameCanvas.mapHeight * 16 - 8) {
            stateTime = 0;
        }
        frameIndex = animation.frameAt(state, stateTime);
        frameTick = 0;
        loadHitBox();
    }

    private void loadHitBox() {
        // Each frame uses eight bytes in boxes: four for the hit box, then four for the attack
        // box; e.g. frame 3 reads bytes 24..27.
        System.arraycopy(animation.boxes, frameIndex * 8, hitBox, 0, 4);
    }

    private void loadAttackBox() {
        if (animation == null) {
            animation = ImageBank.banks[kind];
        }
        // Reads the second four bytes of the frame's entry, binding the bank first if render has
        // not run.
        System.arraycopy(animation.boxes, frameIndex * 8 + 4, attackBox, 0, 4);
    }

    private boolean intersects(Actor other) {
        // Only the other actor's box is mirrored when it faces left; this actor's box is used
        // unflipped. Edges that touch count as overlap.
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        if (other.facingLeft) {
            if (hitBox[2] < -other.hitBox[2] + dx) {
                return false;
            }
            if (hitBox[0] > -other.hitBox[0] + dx) {
                return false;
            }
        } else {
            if (hitBox[2] < other.hitBox[0] + dx) {
                return false;
            }
            if (hitBox[0] > other.hitBox[2] + dx) {
                return false;
            }
        }
        if (hitBox[3] < other.hitBox[1] + dy) {
            return false;
        }
        if (hitBox[1] > other.hitBox[3] + dy) {
            return false;
        }
        return true;
    }

    // Applies the player's attack damage; returns true once hit points drop below zero
    private boolean takePlayerAttack(int deadState) {
        int hit = 0;
        byte playerDamage = GameCanvas.player.damage;
        // A hit counts only while the player is in attack states 2..8 (4 excluded) and its attack
        // box overlaps this actor, and not while this actor is already in deadState.
        if (state != deadState && GameCanvas.player.state >= 2 && GameCanvas.player.state <= 8
                && GameCanvas.player.state != 4 && attackHits(GameCanvas.player)) {
            hit = 1;
        }
        if (hit != 0) {
            // Damage is taken on every overlapping tick; e.g. 3 hit points against damage 2 drop
            // to 1, then -1, which returns true. The caller's switch to deadState stops further
            // hits.
            hitPoints -= playerDamage;
            if (hitPoints < 0) {
                return true;
            }
        }
        return false;
    }

    // Checks whether the attacker's attack box overlaps this actor's hit box
    private boolean attackHits(Actor attacker) {
        // The offset places the receiver in the attacker's coordinates; the receiver's hit box is
        // not mirrored.
        int dx = posX - attacker.posX;
        int dy = posY - attacker.posY;
        attacker.loadAttackBox();
        // An all-zero attack box means the frame has no attack.
        if (attacker.attackBox[2] == 0 && attacker.attackBox[0] == 0 && attacker.attackBox[3] == 0 && attacker.attackBox[1] == 0) {
            return false;
        }
        // Facing left mirrors the box by negating and swapping the x edges, e.g. (4, -10, 20, 0)
        // becomes (-20, -10, -4, 0); loadAttackBox reloads it on every call, so the flip is never
        // applied twice.
        if (attacker.facingLeft) {
            byte swap = (byte) -attacker.attackBox[2];
            attacker.attackBox[2] = (byte) -attacker.attackBox[0];
            attacker.attackBox[0] = swap;
        }
        if (attacker.attackBox[2] < hitBox[0] + dx) {
            return false;
        }
        if (attacker.attackBox[0] > hitBox[2] + dx) {
            return false;
        }
        if (attacker.attackBox[3] < hitBox[1] + dy) {
            return false;
        }
        if (attacker.attackBox[1] > hitBox[3] + dy) {
            return false;
        }
        return true;
    }

    private boolean isPlayerFacing() {
        // True when the player faces toward this actor; equal x gives false.
        if (GameCanvas.player.posX < posX && !GameCanvas.player.facingLeft || GameCanvas.player.posX > posX && GameCanvas.player.facingLeft) {
            return true;
        }
        return false;
    }
}
