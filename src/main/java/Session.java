import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class Session extends Canvas implements Runnable
{

    public Thread thread = null;
    public static int width = 0;
    public static int[] int_values;
    public static int[] aux_values;
    public static long millisec = 0L;
    public static Image spr_sheet = null;
    public static int spr_count = 0;
    public int curr_state = -1;
    public static short player_pose = 0;
    public static short saved_pose;
    public short lastSprIdx;
    public static short diff_level;
    public static short WORLD_WIDTH;
    public boolean initialized = false;
    public static short scale_den = 2;
    public static short scale_num = 2;
    public static short level_time = 600;
    public static short level_bonus = 0;
    public static short end_reason = 0;
    public static short time_cycle = 0;
    public static short flash_timer = 0;
    public static short intro_timer = 0;
    public static short map_data[][];
    public static short enemiesCount = 70;
    public static short enemies[][];
    public static short enemy_types[][];
    public static int score;
    public static int frame_count;
    public static int tick_count;
    public static int total_time;
    public static byte best_streak;
    public static int high_score;
    public static short hit_timer = 0;
    public static short wind_gustiness = 10;
    public static short wind_timer;
    public static short wind = 0;
    public static short wind_target = 100;
    public static short wind_max = 150;
    public static short wind_min = 50;
    public static short weapon_slots = 7;
    public static byte weapon = 1;
    public static short ammo[];
    public static short default_weapon = 1;
    public static short prev_weapon = 0;
    public static short weapon_anim = 0;
    public static short fire_delay = 0;
    public static short shot_timer = 0;
    public static short powerup_timer = 0;
    public static short powerup_active = 0;
    public static short anim_step = 0;
    public static short camera_x = 0;
    public static short camera_speed = 0;
    public static short camera_target = 0;
    public static short auto_ticks = 0;
    public static byte reaction_timer = 0;
    public static short combo_table[][];
    public static short combo_period = 50;
    public static short kill_counts[];
    public static String message;
    public static short message_timer;
    public static String combo_text;
    public static short combo_text_timer;
    public static boolean input_locked;
    public static boolean units_paused;
    public static boolean items_paused;
    public static boolean traps_paused;
    public static boolean move_locked;
    public static boolean fire_locked;
    public static boolean spawn_locked;
    public static short stage_id;
    public static boolean stage_cleared;
    public static short stage_delay;
    public static short stage_timer;
    public static short wait_timer;
    public static boolean stage_running;
    public static short streak;
    public static short banner_timer;
    public static short end_timer;
    public static short credits_scroll;
    public static byte item_flags[];
    public static short prices[];
    public static short inventory[];
    public static short inventory_size;
    public static short shop_items[];
    public static short shop_scroll;
    public static short last_shop_scroll;
    public static short shop_cursor;
    public static short last_shop_cursor;
    public static short slot_count;
    public static short description_timer;
    public static boolean inventory_full;
    public static boolean no_money;
    public static Object title_box[];
    public static int title_y;
    public static int title_x;
    public static int title_colors_alt[];
    public static int title_colors[];
    public static Object desc_box[];
    public static int desc_y;
    public static int desc_x;
    public static int colors_idx[];
    public static boolean shop_refresh;
    public static boolean item_selectable;
    public static byte weapon_count;
    public static short blink_timer;
    public static short text_scroll;
    public static byte level = 1;
    public static String text;
    public static short max_speed = 800;
    public static short wind_resist = 0;
    public static short friction = 3;
    public static short direction = 0;
    public static short owned_count = 0;
    public static short upgrades = 0;
    public static short garage_offset;
    public static short garage_speed;
    public static short garage_shown;
    public static short garage_next;
    public static short player_x = 0;
    public static short player_subx = 0;
    public static short speed = 0;
    public static short vehicle_type = 0;
    public static short camera_lead = 20;
    public static short magnet_offset = 6;
    public static boolean max_upgrade;
    public static short extra_lives;
    public static byte sparkle_x;
    public static byte sparkle_y;
    public static short tally_remaining;
    public static short tally_time;
    public static short tally_bonus;
    public static short tally_slide;
    public static short tally_frame;
    public static boolean tally_done;
    public static boolean show_hint;
    public static int timers[][] = (int[][]) null;
    public static byte save_state = 0;
    public static byte level_data[][] = (byte[][]) null;

    public final void update()
    {
        // All non-null timer arrays are advanced every tick before any state logic runs.
        if(timers != null)
        {
            int length = timers.length;
            while(--length >= 0)
            {
                if(timers[length] != null)
                    Screen.updateTimer(timers[length]);
            }
        }
        switch(curr_state)
        {
        // millisec at 0 means nothing has been loaded yet, so the first image loads without
        // waiting.
        case 2:
            // shows the next numbered image at most every 3 seconds
            if(System.currentTimeMillis() < millisec + 3000L && millisec != 0L)
                break;
            millisec = System.currentTimeMillis();
            try
            {
                // Names are zero-padded to two digits. Example: 7 gives "/s07.png" and 12 gives
                // "/s12.png".
                if(spr_count < 10)
                    spr_sheet = Image.createImage((new StringBuffer()).append("/s0").append(spr_count).append(".").append("png").toString());
                else
                    spr_sheet = Image.createImage((new StringBuffer()).append("/s").append(spr_count).append(".").append("png").toString());
                spr_count++;
                return;
            }
            catch(Exception exception)
            {
                // A failed load leaves spr_count unchanged, so the same file is tried again 3
                // seconds later.
                spr_sheet = null;
                return;
            }

        case 3:
            Screen.midlet.destroyApp(false);
            break;

        case 6:
            if(title_box != null && isAtEnd(title_box))
            {
                Screen.setScreen(14);
                Screen.applyScreen();
                return;
            }
            break;

        case 16:
        case 19:
        case 20:
            if(level_time > 0)
            {
                level_time--;
                time_cycle++;
                // On level 33 the clock is topped up by 1000 whenever it drops below 100, so once
                // it has been 100 or more it never reaches the time-out below 50.
                if(level == 33 && level_time < 100)
                    level_time += 1000;
            }
            if(end_timer > 0)
                end_timer--;
            // level_bonus is the end countdown. 0 means none is pending; it is set to 50 here or
            // to 120 when out of ammo, then counts down and holds at 1, which starts the end
            // sequence below. The == 0 test keeps the first reason in end_reason. Level 31 never
            // ends on time.
            if(level_time < 50 && level_bonus == 0 && level != 31)
            {
                level_bonus = 50;
                end_reason = 3;
            }
            if(level_bonus > 1)
                level_bonus--;
            // time_cycle stays within 0 to 110.
            if(time_cycle > 110)
                time_cycle = 0;
            if(fire_delay > 0)
            {
                fire_delay--;
                if(fire_delay == 0)
                {
                    // This runs only on the tick the delay reaches zero. An empty weapon is
                    // swapped first, so the out-of-ammo test sees the new choice.
                    if(ammo[weapon] <= 0)
                        weapon = nextWeapon();
                    if(isOutOfAmmo() && level_bonus == 0 && level != 33)
                    {
                        level_bonus = 120;
                        end_reason = 2;
                        // Keeps the ammo countdown shorter than the time left. Example: level_time
                        // 90 gives level_bonus 89.
                        if(level_bonus >= level_time)
                            level_bonus = (short) (level_time - 1);
                    }
                }
            }
            if(stage_running)
            {
                // Stage 15 also bleeds 25 speed per tick while it runs.
                stage_timer--;
                if(stage_id == 15 && speed > 0)
                {
                    speed -= 25;
                    if(speed < 0)
                        speed = 0;
                }
                if(stage_timer <= 0)
                    startStage(stage_id, false);
            } else
            if(level == 31)
            {
                updateStage(stage_id);
                if(stage_delay > 0)
                {
                    stage_delay--;
                    if(stage_delay == 0)
                        startStage(stage_id, true);
                }
            }
            if(level == 33)
            {
                // the camera follows the current target enemy, skipping removed ones
                auto_ticks++;
                // A target whose field 8 is 7 is passed over. The index is wrapped only for the
                // lookups in the loop and is reduced into range afterwards.
                if(enemies[camera_target][8] == 7)
                {
                    while(enemies[camera_target % enemiesCount][8] == 7)
                        camera_target++;
                    camera_target %= enemiesCount;
                } else
                {
                    short dx;
                    // dx is the shortest signed distance on the wrapping world. Example:
                    // WORLD_WIDTH 1000 and a raw dx of 700 give -300.
                    if((dx = (short) (enemies[camera_target][0] - (camera_x + width / 2))) > WORLD_WIDTH / 2)
                        dx -= WORLD_WIDTH;
                    if(dx < -WORLD_WIDTH / 2)
                        dx += WORLD_WIDTH;
                    // The camera speed steps by 2 toward dx / 10 and is capped there so it cannot
                    // overshoot. Example: dx 300 lets the speed rise to 30 by steps of 2, and it
                    // shrinks again as dx closes.
                    if(dx > 0 && camera_speed < dx / 10)
                        camera_speed += 2;
                    if(dx < 0 && camera_speed > dx / 10)
                        camera_speed -= 2;
                    if(dx > 0 && camera_speed > dx / 10)
                        camera_speed = (short) (dx / 10);
                    if(dx < 0 && camera_speed < dx / 10)
                        camera_speed = (short) (dx / 10);
                    camera_x += camera_speed;
                }
            }
            if(shot_timer > 0)
            {
                shot_timer--;
                if(shot_timer == 3 && ammo[weapon] <= 0)
                    weapon = (byte) default_weapon;
                if(shot_timer == 1)
                {
                    if(weapon == 13 || weapon == 16 || weapon == 17 || weapon == 20)
                        weapon = (byte) default_weapon;
                    if(isOutOfAmmo() && level_bonus == 0 && level != 33)
                    {
                        level_bonus = 120;
                        end_reason = 2;
                        if(level_bonus >= level_time)
                            level_bonus = (short) (level_time - 1);
                    }
                }
            }
            if(powerup_timer > 0)
            {
                powerup_timer--;
                if(powerup_active > 0 && powerup_timer == 0)
                {
                    powerup_active = 0;
                    weapon = (byte) prev_weapon;
                    if(ammo[weapon] == 0)
                        weapon = fallbackWeapon(weapon);
                    player_pose = saved_pose;
                }
                if(isOutOfAmmo() && level_bonus == 0 && level != 33)
                {
                    level_bonus = 120;
                    end_reason = 2;
                    if(level_bonus >= level_time)
                        level_bonus = (short) (level_time - 1);
                }
            }
            if(message_timer > 0)
            {
                message_timer--;
                if(message_timer <= 0)
                    message = "";
            }
            if(banner_timer > 0)
                banner_timer--;
            if(combo_text_timer > 0)
            {
                combo_text_timer--;
                if(combo_text_timer <= 0)
                    combo_text = "";
            }
            if(hit_timer > 0)
                hit_timer--;
            if(flash_timer > 0)
                flash_timer--;
            if(wind_timer > 0)
                wind_timer--;
            else
            {
                // Example: gustiness 10 and a draw of 6 give a next change after 250 - 150 = 100
                // ticks.
                wind_timer = (short) (250 - Screen.randomRange(wind_gustiness / 2, wind_gustiness) * 25);
                wind_target = (short) Screen.randomRange(wind_min, wind_max);
                // The target can flip negative only while the wind currently blows positive.
                if(Screen.random(10) < wind_gustiness && wind > 0)
                    wind_target *= -1;
            }
            // The wind eases toward its target by wind_max / 20 per tick (7 with the default 150)
            // and is clamped so it lands on the target exactly. applyWind is called only while the
            // wind is still changing.
            if(wind_target != wind)
            {
                if(wind < wind_target)
                {
                    wind += wind_max / 20;
                    if(wind > wind_target)
                        wind = wind_target;
                }
                if(wind > wind_target)
                {
                    wind -= wind_max / 20;
                    if(wind < wind_target)
                        wind = wind_target;
                }
                applyWind();
            }
            updateWorld();
            if(!units_paused)
                updateUnits();
            if(!items_paused)
                updateItems();
            if(!traps_paused)
                updateTraps();
            updatePlayer();
            updateParticles();
            updateEffects();
            // strong wind pushes the player depending on the driving direction
            if(wind > 100)
            {
                // Only the part of the wind above 100 pushes, reduced twice by wind_resist.
                // Example: wind 150 and resist 20 give (50 - 20) * 80 / 100 / 5 = 4, which slows
                // direction 0 and speeds up direction 1. A resist of 50 or more leaves no push.
                short push = (short) (wind - 100);
                push = (short) (push - wind_resist);
                push = (short) ((push * (100 - wind_resist)) / 100);
                push = (short) (push / 5);
                if(push > 0 && direction == 0)
                    speed -= push;
                else
                if(push > 0 && direction == 1)
                    speed += push;
            } else
            if(wind < -100)
            {
                // Mirror of the case above. Example: wind -150 and resist 20 give -4, which slows
                // direction 1 and speeds up direction 0.
                short push = (short) (wind + 100);
                push = (short) (push + wind_resist);
                push = (short) ((push * (100 - wind_resist)) / 100);
                push = (short) (push / 5);
                if(push < 0 && direction == 1)
                    speed += push;
                else
                if(push < 0 && direction == 0)
                    speed -= push;
            }
            // After the clamp and friction, speed stays between 0 and max_speed minus friction.
            if(speed >= max_speed)
                speed = max_speed;
            if(speed > 0)
                speed -= friction;
            if(speed < 0)
                speed = 0;
            // player_subx holds hundredths of a world unit; whole units carry into player_x.
            // Example: speed 250 at scale 2/2 adds 250, giving player_x + 2 with 50 left over.
            if(direction == 1)
                player_subx += (speed * scale_num) / scale_den;
            else
                player_subx -= (speed * scale_num) / scale_den;
            while(player_subx >= 100)
            {
                player_subx -= 100;
                player_x++;
            }
            while(player_subx <= -100)
            {
                player_subx += 100;
                player_x--;
            }
            // Faster driving spawns sparks more often and in bigger groups, with a velocity
            // against the direction of travel. Example: speed 450 gives one burst every 5 ticks of
            // level_time and a maxCount of 4. The interval never falls below 3, and the group size
            // is capped at 5.
            if(speed > 100)
            {
                short interval;
                if((interval = (short) ((1000 - speed) / 100)) < 3)
                    interval = 3;
                short maxCount;
                if((maxCount = (short) (speed / 100)) > 5)
                    maxCount = 5;
                short count = (short) (Screen.random(maxCount) + 1);
                if(level_time % interval == 0)
                {
                    if(direction == 1)
                        spawnSparks(player_x, (short) (-speed / 2), count);
                    else
                        spawnSparks((short) (player_x + lastSprIdx - Screen.spriteData[614]), (short) (speed / 2), count);
                }
            }
            // Level 33 keeps the camera set by the enemy follow above; the speed lead below still
            // applies there.
            if(level != 33)
                camera_x = (short) (player_x - (width - Screen.spriteData[(114 + vehicle_type) * 10 + 4]) / 2);
            // The view leads ahead in proportion to speed. Example: width 240, camera_lead 20,
            // scale 2/2, speed 400 and max_speed 800 shift it by (120 - 20) * 400 / 800 = 50.
            if(direction == 0)
                camera_x -= (short) ((width / 2 - (camera_lead * scale_num) / scale_den) * speed / max_speed);
            if(direction == 1)
                camera_x += (short) ((width / 2 - (camera_lead * scale_num) / scale_den) * speed / max_speed);
            // Adding WORLD_WIDTH before % keeps the result in 0 to WORLD_WIDTH - 1 as long as the
            // value is not below -WORLD_WIDTH.
            player_x = (short) ((player_x + WORLD_WIDTH) % WORLD_WIDTH);
            camera_x = (short) ((camera_x + WORLD_WIDTH) % WORLD_WIDTH);
            reaction_timer--;
            if(reaction_timer <= 0)
                setReaction((short) Screen.random(3));
            // Runs once per combo_period ticks and never during the end sequence. Because
            // level_time counts down, slot period holds the kills of the period now ending,
            // (period + 1) % 20 the one before it, and (period + 19) % 20 the one about to start,
            // which is emptied here before it collects kills. Example: combo_period 50 and
            // level_time 600 give period 12, and slot 11 is cleared for level_time 599 down to
            // 550.
            if(level_time % combo_period == 0 && end_timer == 0)
            {
                // kills are counted per period in a ring of 20 slots; several busy periods in a row give a combo
                short period = (short) (level_time / combo_period % 20);
                kill_counts[(period + 20 - 1) % 20] = 0;
                if(kill_counts[period] >= combo_table[4][1])
                {
                    int combo = 0;
                    if(kill_counts[(period + 1) % 20] >= combo_table[4][1])
                        combo = 4;
                    // Tiers are tested from low to high, so the highest one met wins. Each higher
                    // tier needs a longer run of busy past periods, with thresholds taken from
                    // column 1 of combo_table rows 4 to 7.
                    if(kill_counts[period] >= combo_table[5][1] && kill_counts[(period + 1) % 20] >= combo_table[4][1] && kill_counts[(period + 2) % 20] >= combo_table[4][1])
                        combo = 5;
                    if(kill_counts[period] >= combo_table[6][1] && kill_counts[(period + 1) % 20] >= combo_table[5][1] && kill_counts[(period + 2) % 20] >= combo_table[4][1]
                            && kill_counts[(period + 3) % 20] >= combo_table[4][1])
                        combo = 6;
                    if(kill_counts[period] >= combo_table[7][1] && kill_counts[(period + 1) % 20] >= combo_table[6][1] && kill_counts[(period + 2) % 20] >= combo_table[5][1]
                            && kill_counts[(period + 3) % 20] >= combo_table[4][1] && kill_counts[(period + 4) % 20] >= combo_table[4][1])
                        combo = 7;
                    if(combo >= 4)
                    {
                        // In row combo of combo_table, column 0 counts how often the tier was
                        // awarded and column 2 is added to the score. Tiers 4 to 7 map to
                        // reactions 6 to 9.
                        combo_table[combo][0]++;
                        score += combo_table[combo][2];
                        setReaction((short) (6 + combo - 4));
                        if(combo == 4)
                            combo_text = Screen.getString(10);
                        if(combo == 5)
                            combo_text = Screen.getString(13);
                        if(combo == 6)
                            combo_text = Screen.getString(12);
                        if(combo == 7)
                        {
                            combo_text = Screen.getString(11);
                            Screen.playSound(26);
                            Screen.playSound(11);
                        }
                        combo_text_timer = 20;
                    }
                }
            }
            if(curr_state == 19)
            {
                // Weapons 10 to 12 swing weapon_anim between -20 and 20, and the pose follows its
                // sign.
                if(weapon >= 10 && weapon <= 12)
                {
                    weapon_anim += anim_step;
                    if(weapon_anim >= 20)
                        anim_step = -1;
                    if(weapon_anim <= -20)
                        anim_step = 1;
                    if(weapon_anim > 0)
                        player_pose = 1;
                    else
                        player_pose = 0;
                } else
                {
                    // Other weapons ramp up to 20 and stop there. Weapons 1 to 9 take two steps
                    // per tick, so they arrive in about 10 ticks instead of 20.
                    if(weapon_anim < 20)
                        weapon_anim++;
                    if(weapon_anim < 20 && weapon >= 1 && weapon <= 9)
                        weapon_anim++;
                }
                // Weapons 14 and 15 fire once their animation reaches 20: the state returns to 16,
                // one ammo is spent and shot_timer starts at 6.
                if((weapon == 15 || weapon == 14) && weapon_anim == 20)
                {
                    setState(16);
                    shot_timer = 6;
                    ammo[weapon]--;
                    if(weapon == 14)
                        weapon = (byte) default_weapon;
                }
                // Weapon 14 is swapped back to the default above on the tick its animation reaches
                // 20, so the pull runs only on the ticks before that.
                if(weapon == 14)
                {
                    // pulls every active enemy towards the player
                    if(weapon_anim % 2 == 0)
                        Screen.playSound(19);
                    for(short idx = 0; idx < enemiesCount; idx++)
                    {
                        if(enemies[idx][8] != 7 && enemies[idx][4] != 0)
                        {
                            // The pull target is the player position plus a scaled magnet_offset,
                            // on the shortest wrapped path.
                            short dx = (short) (player_x + (magnet_offset * scale_num) / scale_den - enemies[idx][0]);
                            short dy = (short) (0 - enemies[idx][1]);
                            if(dx > WORLD_WIDTH / 2)
                                dx -= WORLD_WIDTH;
                            if(dx < -WORLD_WIDTH / 2)
                                dx += WORLD_WIDTH;
                            // Splits the distance into enough steps that each one stays within the
                            // enemy type's cap in field 7, which must be positive here. Example:
                            // dx 50 with cap 8 gives 7 steps of 7. The vertical part is split the
                            // same way again.
                            short stepsX = 1;
                            if(dx > enemy_types[enemies[idx][4]][7])
                                stepsX = (short) (dx / enemy_types[enemies[idx][4]][7] + 1);
                            if(dx < -enemy_types[enemies[idx][4]][7])
                                stepsX = (short) ((dx / enemy_types[enemies[idx][4]][7] - 1) * -1);
                            short stepX = (short) (dx / stepsX);
                            short stepY = (short) (dy / stepsX);
                            short stepsY = 1;
                            if(stepY > enemy_types[enemies[idx][4]][7])
                                stepsY = (short) (stepY / enemy_types[enemies[idx][4]][7] + 1);
                            if(stepY < -enemy_types[enemies[idx][4]][7])
                                stepsY = (short) ((stepY / enemy_types[enemies[idx][4]][7] - 1) * -1);
                            short vx = (short) (stepX / stepsY);
                            short vy = (short) (stepY / stepsY);
                            // Field 7 is set to 4 only when the new horizontal velocity reverses
                            // the sign of the old one in field 5.
                            if((vx > 0 && enemies[idx][5] < 0) || (vx < 0 && enemies[idx][5] > 0))
                                enemies[idx][7] = 4;
                            enemies[idx][8] = 3;
                            enemies[idx][10] = 2;
                            enemies[idx][9] = (short) (50 + Screen.random(50));
                            enemies[idx][5] = vx;
                            enemies[idx][6] = vy;
                        }
                    }
                }
                // Fires on every third animation value.
                if(weapon == 15 && weapon_anim % 3 == 0)
                {
                    // hits the first enemy within half a screen of the view centre
                    for(short idx = 0; idx < enemiesCount; idx++)
                    {
                        if(enemies[idx][4] != 0 && enemies[idx][8] != 7)
                        {
                            short dist;
                            if((dist = (short) (camera_x + width / 2
                                    - (enemies[idx][0] + Screen.spriteData[(103 + (enemies[idx][4] - 1)) * 10 + 4] / 2))) > WORLD_WIDTH / 2)
                                dist -= WORLD_WIDTH;
                            if(dist < -WORLD_WIDTH / 2)
                                dist += WORLD_WIDTH;
                            if(dist < 0)
                                dist *= -1;
                            // The distance is measured from the view centre to the middle of the
                            // enemy, wrapped and made absolute.
                            if(dist < width / 2)
                            {
                                killEnemy(idx);
                                Screen.playSound(20);
                                kill_counts[level_time / combo_period % 20]++;
                                setReaction((short) 3);
                                // Ends the loop, so at most one enemy is hit per shot.
                                idx = enemiesCount;
                            }
                        }
                    }
                }
            }
            // The first tick with level_bonus at 1 locks all input and sets end_timer: 60 with a
            // banner on level 32, otherwise 30. end_timer then drops by one per tick at the top of
            // this case while speed bleeds away by 15 a tick, and the finish runs when it is 2 or
            // 1.
            if(level_bonus == 1)
            {
                if(end_timer == 0)
                {
                    input_locked = true;
                    spawn_locked = true;
                    fire_locked = true;
                    move_locked = true;
                    end_timer = 30;
                    if(level == 32)
                    {
                        end_timer = 60;
                        banner_timer = 50;
                        return;
                    }
                    break;
                }
                // Levels below 31 move to state 69. Level 32 records the high score and best
                // streak, saves, and returns to screen 0 with the screen history emptied. Other
                // levels only wait here.
                if(end_timer > 0 && end_timer < 3)
                {
                    if(level < 31)
                        setState(69);
                    if(level == 32)
                    {
                        if(score > high_score)
                            high_score = score;
                        if(streak > best_streak)
                            best_streak = (byte) streak;
                        saveGame();
                        Screen.stopSounds();
                        save_state = -1;
                        Screen.playSound(1);
                        Screen.screenHistory.removeAllElements();
                        Screen.setScreen(0);
                        Screen.applyScreen();
                        return;
                    }
                    break;
                }
                if(speed > 0)
                    speed -= 15;
                if(speed < 0)
                {
                    speed = 0;
                    return;
                }
            }
            break;

        // This state and the other single-line cases below only hand over to the following state
        // on the next tick.
        case 17:
            setState(16);
            return;

        case 21:
            if(wait_timer > 0)
            {
                wait_timer--;
                return;
            }
            break;

        case 22:
            if(intro_timer > 0)
                intro_timer--;
            if(intro_timer == 20)
                Screen.playSound(27);
            if(intro_timer == 0)
            {
                Screen.playSound(26);
                Screen.playSound(11);
                setState(16);
                return;
            }
            break;

        case 32:
            setState(33);
            return;

        case 33:
            {
                if(blink_timer > 0)
                    blink_timer--;
                if(text_scroll > 0)
                    text_scroll--;
                if(description_timer > 0)
                    description_timer--;
                owned_count = countOwned();
                short lastWeaponSlot = 0;
                // weapon_count is one past the last slot whose low byte is an item from 1 to 9,
                // not a count of such items. Example: low bytes 3, 12, 5, 0 give 3.
                for(short slot = 0; slot < inventory_size; slot++)
                {
                    if(inventory[slot] % 256 > 0 && inventory[slot] % 256 <= 9)
                        lastWeaponSlot = (short) (slot + 1);
                }
                weapon_count = (byte) lastWeaponSlot;
                // The panels are rebuilt only when the cursor or scroll moves or a refresh is
                // asked for. A refresh keeps the current text_scroll, while a cursor move resets
                // it.
                if(shop_scroll != last_shop_scroll || shop_cursor != last_shop_cursor || shop_refresh)
                {
                    last_shop_scroll = shop_scroll;
                    last_shop_cursor = shop_cursor;
                    if(shop_refresh)
                        shop_refresh = false;
                    else
                        text_scroll = 0;
                    item_selectable = false;
                    title_box = null;
                    title_box = createListState(title_x, title_y, 5, 0);
                    initList(title_box, 4, 0);
                    desc_box = null;
                    desc_box = createListState(desc_x, desc_y, 0, 142);
                    initList(desc_box, 0, 0);
                    // Only one message is shown, in the order hint, full inventory, not enough
                    // money, then the item itself.
                    if(show_hint)
                    {
                        text = Screen.getString(65705 + level - 1);
                        addItem(desc_box, text, colors_idx);
                        description_timer = 80;
                    } else
                    if(inventory_full)
                    {
                        text = Screen.getString(65798);
                        addItem(desc_box, text, colors_idx);
                        description_timer = 20;
                    } else
                    if(no_money)
                    {
                        text = Screen.getString(65788);
                        addItem(desc_box, text, colors_idx);
                        description_timer = 20;
                    } else
                    if(shop_items[shop_scroll + shop_cursor] <= 21)
                    {
                        text = (new StringBuffer()).append(" ").append(Screen.getString(93 + shop_items[shop_scroll + shop_cursor] - 1)).append(" ").toString();
                        addItem(title_box, text, title_colors);
                        if(shop_items[shop_scroll + shop_cursor] <= 9)
                            text = (new StringBuffer()).append(Screen.getString(65792)).append(" $").append(prices[shop_items[shop_scroll + shop_cursor]]).append("\n").toString();
                        else
                            text = (new StringBuffer()).append(Screen.getString(65791)).append(" $").append(prices[shop_items[shop_scroll + shop_cursor]]).append("\n").toString();
                        // The low five bits of item_flags give a number shown after the label;
                        // zero picks a different text instead.
                        if((item_flags[shop_items[shop_scroll + shop_cursor] - 1] & 0x1f) == 0)
                            text = (new StringBuffer()).append(text).append(Screen.getString(65789)).toString();
                        else
                            text = (new StringBuffer()).append(text).append(Screen.getString(65790)).append(" ").append(item_flags[shop_items[shop_scroll + shop_cursor] - 1] & 0x1f).toString();
                        addItem(desc_box, text, colors_idx);
                        text = (new StringBuffer()).append("\n").append(Screen.getString(65799 + shop_items[shop_scroll + shop_cursor] - 1)).toString();
                        addItem(desc_box, text, colors_idx);
                        description_timer = 40;
                    } else
                    if(shop_items[shop_scroll + shop_cursor] >= 40 && shop_items[shop_scroll + shop_cursor] <= 44)
                    {
                        text = (new StringBuffer()).append(" ").append(Screen.getString(65793 + shop_items[shop_scroll + shop_cursor] - 40)).append(" ").toString();
                        addItem(title_box, text, title_colors);
                        if(shop_items[shop_scroll + shop_cursor] == 44)
                        {
                            // Item 44 needs a filled weapon slot and item 40 needs slot_count
                            // above zero; otherwise a message replaces the selection.
                            if(weapon_count == 0)
                            {
                                text = Screen.getString(65787);
                                addItem(desc_box, text, colors_idx);
                                description_timer = 40;
                            } else
                            {
                                item_selectable = true;
                            }
                        } else
                        if(shop_items[shop_scroll + shop_cursor] == 40)
                        {
                            if(slot_count == 0)
                            {
                                text = Screen.getString(65783);
                                addItem(desc_box, text, colors_idx);
                                description_timer = 40;
                            } else
                            {
                                item_selectable = true;
                            }
                        } else
                        {
                            item_selectable = true;
                        }
                    }
                }
                // A selectable entry shows no description, so its timer is cleared.
                if(item_selectable)
                {
                    description_timer = 0;
                    return;
                }
                break;
            }

        case 48:
            setState(49);
            return;

        case 49:
            // counts the remaining time down into the bonus
            if(tally_remaining > 0)
            {
                int step;
                if(tally_remaining > 100)
                    step = 50;
                else
                if(tally_remaining > 10)
                    step = 5;
                else
                    step = 1;
                tally_remaining -= step;
                tally_time -= step;
                if(tally_time < 0)
                {
                    tally_bonus -= tally_time;
                    tally_time = 0;
                }
            }
            if(tally_remaining <= 0)
            {
                if(tally_time == 0)
                {
                    // Once both counts are done, the panel slides by a scaled 3 per tick until it
                    // passes half the width, then snaps to 0.
                    if(tally_slide > width / 2)
                    {
                        tally_slide -= (3 * scale_num) / scale_den;
                        tally_frame--;
                        return;
                    }
                    // The tally_slide test lets the per-level bonus from level_data be added only
                    // once, and only for levels up to 30.
                    if(tally_slide != 0)
                    {
                        tally_slide = 0;
                        tally_done = true;
                        if(level <= 30)
                        {
                            tally_bonus += (short) (level_data[level - 1][43] * 10);
                            return;
                        }
                    }
                    break;
                }
                // If time is still left when the remainder runs out, the tally ends at once
                // without the slide.
                tally_done = true;
                return;
            }
            break;

        case 64:
            setState(65);
            return;

        case 65:
            credits_scroll--;
            // credits_scroll wraps by 10000 and never stays negative.
            if(credits_scroll < 0)
            {
                credits_scroll += 10000;
                return;
            }
            break;

        case 69:
            setState(70);
            return;

        case 70:
            return;

        case 80:
            setState(81);
            return;

        case 81:
            return;

        case 96:
            setState(97);
            return;

        case 97:
            sparkle_x = (byte) Screen.random(2);
            sparkle_y = (byte) Screen.random(2);
            if(blink_timer > 0)
                blink_timer--;
            if(text_scroll > 0)
                text_scroll--;
            if(description_timer > 0)
                description_timer--;
            // slides the shown vehicle out and the selected one in
            garage_offset += (garage_speed * scale_num) / scale_den;
            // Vehicle 7 moves three times as fast, stops at a scaled 400 instead of 20, and plays
            // a sound while the offset is in the first 50 of every 400.
            if(garage_shown == 7 && garage_offset % 400 < 50)
                Screen.playSound(29);
            if(garage_shown < 7 && garage_speed > 0 && garage_offset > (20 * scale_num) / scale_den)
                garage_speed = 0;
            if(garage_shown == 7 && garage_speed > 0 && garage_offset > (400 * scale_num) / scale_den)
                garage_speed = 0;
            // Once the shown vehicle has slid fully off, the motion reverses and the next vehicle
            // slides in.
            if(garage_speed < 0 && garage_offset < -Screen.spriteData[(114 + garage_shown) * 10 + 4])
            {
                garage_speed *= -1;
                garage_shown = garage_next;
            }
            if(shop_items[shop_scroll + shop_cursor] == 43 && !max_upgrade)
            {
                // While item 43 is on offer, the garage previews the vehicle after the current one
                // in mapLevelCode order.
                if(garage_speed == 0 && garage_shown == vehicle_type)
                {
                    garage_next = (short) mapLevelCodeReverse((short) (byte) (mapLevelCode(vehicle_type) + 1));
                    garage_speed = -6;
                    if(garage_shown == 7)
                        garage_speed *= 3;
                }
            } else
            {
                if(vehicle_type != garage_shown)
                {
                    garage_next = vehicle_type;
                    garage_speed = -6;
                    if(garage_shown == 7)
                        garage_speed *= 3;
                }
                if(vehicle_type == garage_shown)
                {
                    garage_speed = 6;
                    if(garage_shown < 7 && garage_offset > (20 * scale_num) / scale_den)
                        garage_speed = 0;
                    if(garage_shown == 7 && garage_offset > (400 * scale_num) / scale_den)
                        garage_speed = 0;
                }
            }
            if(shop_scroll == last_shop_scroll && shop_cursor == last_shop_cursor && !shop_refresh)
                break;
            last_shop_scroll = shop_scroll;
            last_shop_cursor = shop_cursor;
            if(shop_refresh)
                shop_refresh = false;
            else
                text_scroll = 0;
            item_selectable = false;
            title_box = null;
            title_box = createListState(title_x, title_y, 5, 0);
            initList(title_box, 4, 0);
            desc_box = null;
            desc_box = createListState(desc_x, desc_y, 0, 142);
            initList(desc_box, 0, 0);
            if(show_hint)
            {
                text = Screen.getString(65675 + level - 1);
                addItem(desc_box, text, colors_idx);
                description_timer = 80;
                return;
            }
            if(shop_items[shop_scroll + shop_cursor] >= 30 && shop_items[shop_scroll + shop_cursor] <= 34)
            {
                text = (new StringBuffer()).append(" ").append(Screen.getString(65543 + shop_items[shop_scroll + shop_cursor] - 30)).append(" ").toString();
                addItem(title_box, text, title_colors);
                // Each item from 30 to 34 owns one bit of upgrades. Its price rises with the
                // vehicle's code. Example: item 32 with code 2 costs prices[23] * 3.
                if((upgrades & bitMask((short) (byte) (shop_items[shop_scroll + shop_cursor] - 30))) == 0)
                    text = (new StringBuffer()).append(Screen.getString(65548)).append(" $")
                            .append(prices[shop_items[shop_scroll + shop_cursor] - 30 + 21] * (mapLevelCode(vehicle_type) + 1)).toString();
                else
                    text = Screen.getString(65542);
                addItem(desc_box, text, colors_idx);
                text = (new StringBuffer()).append("\n").append(Screen.getString(65537 + shop_items[shop_scroll + shop_cursor] - 30)).toString();
                addItem(desc_box, text, colors_idx);
                description_timer = 40;
                return;
            }
            if(shop_items[shop_scroll + shop_cursor] >= 40 && shop_items[shop_scroll + shop_cursor] <= 44)
            {
                text = (new StringBuffer()).append(" ").append(Screen.getString(65793 + shop_items[shop_scroll + shop_cursor] - 40)).append(" ").toString();
                addItem(title_box, text, title_colors_alt);
                if(shop_items[shop_scroll + shop_cursor] == 44)
                    item_selectable = true;
                else
                if(shop_items[shop_scroll + shop_cursor] == 43)
                {
                    // Item 43 is offered at a price only when all five upgrade bits are set and
                    // max_upgrade is not yet reached.
                    if((upgrades & 0x1f) == 31 && !max_upgrade)
                        text = (new StringBuffer()).append(Screen.getString(65786)).append(" $").append((mapLevelCode(vehicle_type) + 1) * prices[26]).toString();
                    else
                    if(max_upgrade)
                        text = Screen.getString(65784);
                    else
                        text = Screen.getString(65785);
                    addItem(desc_box, text, colors_idx);
                    description_timer = 40;
                } else
                {
                    item_selectable = true;
                }
                if(item_selectable)
                {
                    description_timer = 0;
                    return;
                }
            }
            break;

        default:
            break;
        }
    }

}
