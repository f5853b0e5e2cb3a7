/*
 * Models one combatant, hero or enemy, with per-stat value rows, timed status modifiers, learned
 * skills and equipped items, and applies battle damage, item effects, equipment bonuses and
 * level-ups to them. It is built from a Database template, with heroes also reading their growth
 * table from DataLoader. Every stat change writes a raw field and then recomputes or clamps the
 * effective value in field 3, which later calculations read back through getEffectiveStat. HP and
 * MP changes are recorded in lastHpChange and lastMpChange after clamping. save and load must read
 * and write the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class Character {
     /**
      * Created in the constructor with this character; status changes reset its per-status
      * cooldowns, and its marked flag and mode are updated here.
      */
     public Actor statusTracker;
     public int templateId;
     public int portraitId;
     public int heroIndex;
     public String name;
     /**
      * Nineteen stat rows, each {base, bonus, percent, effective, extra}; field 3 is kept equal to
      * (base + bonus) * percent / 100 whenever field 0 or 1 changes. Stat 0 field 0 is the level,
      * 2 and 4 cap HP (3) and MP (5).
      */
     public int[][] statValues = new int[19][];
     /**
      * One row per stat: {mode, amount, turns left}. Mode 1 adds a flat amount, any other mode
      * scales by a percentage; the modifier counts as active while turns left is above 0.
      */
     private int[][] statusTimers = new int[19][3];
     /**
      * One item id per slot, indexed by item type minus 10; 0 marks an empty slot.
      */
     public short[] equipSlots = new short[5];
     /**
      * Unused slots stay 0, so findSkillSlot(0) finds the first free slot.
      */
     public short[] skillIds;
     public short[] abilityIds;
     public int experience;
     public boolean isEnemy;
     public int baseLevel;
     public int hpLimit;
     public int battleSlot; // index in BattleScreen.units, set by addUnit
     public boolean actedThisTurn;
     public boolean isActive = true;
     public boolean isLeader;
     /**
      * Actual HP and MP deltas after clamping, so a heal at full HP records 0, not the nominal
      * amount.
      */
     public int lastHpChange;
     public int lastMpChange;

     private Character() {
     }

     /**
      * Copies template values 0 and 1 to templateId and baseLevel and turns each remaining value
      * into a stat row, so template value i becomes stat i - 2.
      */
     public Character(int heroId, boolean enemy) {
          CharacterTemplate template;
          this.templateId = (template = Database.getTemplate(heroId)).values[0];
          this.portraitId = 5000 + this.templateId;
          this.isEnemy = enemy;
          this.baseLevel = template.values[1];
          this.heroIndex = heroId;
          this.name = template.name;
          this.statValues = new int[19][];

          // Each row starts at percent 100 with effective equal to base, matching the field 3
          // formula.
          for(int i = 2; i < template.values.length; ++i) {
               this.statValues[i - 2] = new int[]{template.values[i], 0, 100, template.values[i], 0};
          }

          // Sets the hero's field 0 of stat 1 from the growth table entry for the current level,
          // using the same 8-entries-per-level layout as learnSkills.
          if (!enemy) {
               int level = this.getStat(0, 0);
               int[] table = DataLoader.intTables[this.heroIndex - 1];
               // each level occupies 8 entries after the table's starting level
               this.setStat(1, 0, table[(level - table[0] << 3) + 1], true);
          }

          if (template.skills != null) {
               // Enemies get exactly their template skills; heroes get 50 slots so new skills fit
               // after the template ones.
               this.skillIds = enemy ? new short[template.skills.length] : new short[50];

               for(int i = 0; i < template.skills.length; ++i) {
                    this.skillIds[i] = template.skills[i];
               }
          } else {
               this.skillIds = new short[50];
          }

          this.abilityIds = template.abilities;
          this.statusTracker = new Actor(this);
     }

     /**
      * With clearAll every modifier is expired and its cooldown reset; otherwise each active one
      * loses a turn and the tracker's mark is cleared.
      */
     public final void tickStatus(boolean clearAll) {
          for(int i = 0; i < this.statusTimers.length; ++i) {
               if (clearAll) {
                    this.statusTimers[i][2] = 0;
                    this.statusTracker.resetCooldown(i);
               } else if (this.statusTimers[i][2] > 0) {
                    --this.statusTimers[i][2];
                    this.statusTracker.marked = false;
               }
          }

     }

     public final int getStat(int stat, int field) {
          return this.statValues[stat][field];
     }

     /**
      * Linear search returning the first matching slot, or -1 when absent.
      */
     public final int findSkillSlot(int skillId) {
          for(int i = 0; i < this.skillIds.length; ++i) {
               if (this.skillIds[i] == skillId) {
                    return i;
               }
          }

          return -1;
     }

     /**
      * Adds to the field unless replace is set; it never recomputes field 3, so callers that
      * change fields 0-2 do that themselves.
      */
     public final void setStat(int stat, int field, int value, boolean replace) {
          if (replace) {
               this.statValues[stat][field] = value;
          } else {
               this.statValues[stat][field] += value;
          }

     }

     /**
      * Order is all 19 stat rows, skill ids, equip slots, then the acted flag; load reads it back
      * in the same order. Any I/O error becomes a RuntimeException with no message.
      */
     public final void save(DataOutputStream stream) {
          try {
               for(int i = 0; i < this.statValues.length; ++i) {
                    SaveManager.writeIntArray(stream, this.statValues[i]);
               }

               SaveManager.writeShortArray(stream, this.skillIds);
               SaveManager.writeShortArray(stream, this.equipSlots);
               stream.writeBoolean(this.actedThisTurn);
          } catch (Exception e) {
               throw new RuntimeException();
          }
     }

     public final void load(DataInputStream stream) {
          try {
               for(int i = 0; i < this.statValues.length; ++i) {
                    this.statValues[i] = SaveManager.readIntArrayRaw(stream);
               }

               this.skillIds = SaveManager.readShortArrayRaw(stream);
               this.equipSlots = SaveManager.readShortArrayRaw(stream);
               this.actedThisTurn = stream.readBoolean();
          } catch (Exception e) {
               throw new RuntimeException();
          }
     }

     /**
      * With an active modifier, mode 1 adds: effective 40 with amount 10 gives 50; other modes
      * scale: 40 with amount 25 gives 40 * 125 / 100 = 50.
      */
     public final int getEffectiveStat(int stat) {
          int value;
          if (this.statusTimers[stat][2] > 0) {
               if (this.statusTimers[stat][0] == 1) {
                    value = this.statValues[stat][3] + this.statusTimers[stat][1];
               } else {
                    value = this.statValues[stat][3] * (100 + this.statusTimers[stat][1]) / 100;
               }
          } else {
               value = this.statValues[stat][3];
          }

          return value;
     }

     /**
      * Damage is computed as a negative HP change. Mode 1 uses 1.2 * (attack stat 6 - defence stat
      * 8); otherwise the attacker's stat is first scaled by 1.2 against heroes or doubled against
      * enemies. For example attack 50 and defence 20 in mode 1 give -(12 * 30 / 10) = -36.
      */
     public final void attack(Character attacker, int mode) {
          int damage;
          if (mode == 1) {
               if (!this.isEnemy) {
                    damage = -(12 * (attacker.getEffectiveStat(6) - this.getEffectiveStat(8)) / 10);
               } else {
                    damage = -(12 * (attacker.getEffectiveStat(6) - this.getEffectiveStat(8)) / 10);
               }
          } else if (!this.isEnemy) {
               damage = -(12 * (12 * attacker.getEffectiveStat(6) / 10 - this.getEffectiveStat(8)) / 10);
          } else {
               damage = -(12 * (2 * attacker.getEffectiveStat(6) - this.getEffectiveStat(8)) / 10);
          }

          // When defence exceeds attack the base part becomes 0 instead of healing; the random
          // part below still deals damage.
          if (damage > 0) {
               damage = 0;
          }

          // Enemies take a larger fixed part (10 instead of 5) plus SaveManager.randomInt(5).
          if (!this.isEnemy) {
               damage -= 5 + SaveManager.randomInt(5);
          } else {
               damage -= 10 + SaveManager.randomInt(5);
          }

          int baseDamage = damage;

          // For stats 14-17 flagged in the attacker's field 4, the target's effective value adds
          // that percentage of the base damage; a target value of 50 turns -40 into -60.
          for(int stat = 14; stat <= 17; ++stat) {
               if (attacker.getStat(stat, 4) != 0) {
                    damage += baseDamage * this.getStat(stat, 3) / 100;
               }
          }

          // New HP is clamped against max HP before recording the actual change.
          int hp = SaveManager.clamp(damage + this.getStat(3, 0), this.getStat(2, 3));
          this.lastHpChange = hp - this.getStat(3, 0);
          this.setStat(3, 0, hp, true);
          this.lastMpChange = 0;
     }

     /**
      * Same-side sources heal by a flat or max-HP-percentage amount; opposing sources damage. MP
      * is handled alike from params 6-7, then extras set status modifiers.
      */
     public final void applyItemEffect(Character source, ItemDef item) {
          int hpEffect;
          if ((hpEffect = item.params[5]) != 0) {
               int change;
               short resistStat;
               if (source.isEnemy == this.isEnemy) {
                    if (item.params[4] == 1) {
                         change = hpEffect;
                    } else {
                         change = this.getStat(2, 3) * hpEffect / 100;
                    }

                    // Item types whose (type - 20) % 4 is 2 or 3, such as 22 or 23, also clear the
                    // acted flag.
                    if ((item.type - 20) % 4 > 1) {
                         this.actedThisTurn = false;
                    }
               } else if (item.params[4] == 1) {
                    change = -hpEffect;
               } else {
                    // Against heroes the source's stat 6 is weighed against stat 8; against
                    // enemies stat 7 against stat 9, each times hpEffect percent, then by 1.2.
                    if (!this.isEnemy) {
                         change = -(12 * (source.getEffectiveStat(6) * hpEffect / 100 - this.getEffectiveStat(8)) / 10);
                    } else {
                         change = -(12 * (source.getEffectiveStat(7) * hpEffect / 100 - this.getEffectiveStat(9)) / 10);
                    }

                    // Forces at least 1 damage before the random part.
                    if (change > -1) {
                         change = -1;
                    }

                    if (!this.isEnemy) {
                         change -= 5 + SaveManager.randomInt(5);
                    } else {
                         change -= 10 + SaveManager.randomInt(5);
                    }

                    // params[3] names a stat whose effective value scales the damage by that
                    // percentage, e.g. 20 turns -50 into -60.
                    if ((resistStat = item.params[3]) != 0) {
                         change += change * this.getStat(resistStat, 3) / 100;
                    }
               }

               int hp = SaveManager.clamp(change + this.getStat(3, 0), this.getStat(2, 3));
               this.lastHpChange = hp - this.getStat(3, 0);
               this.setStat(3, 0, hp, true);
          } else {
               this.lastHpChange = 0;
          }

          int mpEffect;
          // MP effect is negated when source and target are on opposite sides; params[6] == 1
          // means flat, otherwise a percentage of max MP.
          if ((mpEffect = item.params[7]) != 0) {
               if (source.isEnemy != this.isEnemy) {
                    mpEffect = -mpEffect;
               }

               int mp;
               if (item.params[6] == 1) {
                    mp = SaveManager.clamp(this.getStat(5, 0) + mpEffect, this.getStat(4, 3));
               } else {
                    int maxMp = this.getStat(4, 3);
                    mp = SaveManager.clamp(this.getStat(5, 0) + maxMp * mpEffect / 100, maxMp);
               }

               this.lastMpChange = mp - this.getStat(5, 0);
               this.setStat(5, 0, mp, true);
          } else {
               this.lastMpChange = 0;
          }

          // Extras come in groups of 5: {status, mode, amount, turns, chance}. Only status 15 uses
          // the chance; all others always apply.
          for(int i = 0; item.extras != null && i < item.extras.length; i += 5) {
               // Rolled once per group: chance is reduced by stat 17's effective percent, e.g.
               // chance 80 with stat 17 at 25 gives a roll below 60.
               boolean hit = item.extras[i] == 15 && SaveManager.randomInt(100) < item.extras[i + 4] * (100 - this.getStat(17, 3)) / 100;
               for(int j = 0; j < 3; ++j) {
                    if (item.extras[i] == 15) {
                         if (hit) {
                              this.statusTimers[item.extras[i]][j] = item.extras[i + j + 1];
                              this.statusTracker.resetCooldown(item.extras[i]);
                         }
                    } else {
                         this.statusTimers[item.extras[i]][j] = item.extras[i + j + 1];
                         this.statusTracker.resetCooldown(item.extras[i]);
                    }
               }
          }

          // When stat 10 field 4 is nonzero it is refreshed to the now-modified effective value of
          // stat 10.
          if (this.getStat(10, 4) != 0) {
               this.setStat(10, 4, this.getEffectiveStat(10), true);
          }

     }

     /**
      * Item types 2 and 3 first clear every status modifier and the acted flag. HP uses params
      * 2-3, MP params 4-5, both flat when the mode is 1, otherwise a percentage of the maximum.
      */
     public final void equip(ItemDef item) {
          if (item.type == 2 || item.type == 3) {
               this.actedThisTurn = false;
               this.tickStatus(true);
          }

          short amount;
          int value;
          // Percentage mode: max HP 200 and amount 25 restore 50, clamped to the maximum.
          if ((amount = item.params[3]) != 0) {
               if (item.params[2] == 1) {
                    value = SaveManager.clamp(this.getStat(3, 0) + amount, this.getStat(2, 3));
               } else {
                    value = this.getStat(2, 3);
                    value = SaveManager.clamp(this.getStat(3, 0) + value * amount / 100, value);
               }

               this.lastHpChange = value - this.getStat(3, 0);
               this.setStat(3, 0, value, true);
          } else {
               this.lastHpChange = 0;
          }

          if ((amount = item.params[5]) != 0) {
               if (item.params[4] == 1) {
                    value = SaveManager.clamp(this.getStat(5, 0) + amount, this.getStat(4, 3));
               } else {
                    value = this.getStat(4, 3);
                    value = SaveManager.clamp(this.getStat(5, 0) + value * amount / 100, value);
               }

               this.lastMpChange = value - this.getStat(5, 0);
               this.setStat(5, 0, value, true);
          } else {
               this.lastMpChange = 0;
          }

          int i;
          // Remaining params are {stat, amount} pairs added to base, then field 3 is recomputed.
          for(i = 6; i < item.params.length; i += 2) {
               this.setStat(item.params[i], 0, item.params[i + 1], false);
               this.setStat(item.params[i], 3, (this.getStat(item.params[i], 0) + this.getStat(item.params[i], 1)) * this.getStat(item.params[i], 2) / 100, true);
          }

          // Status extras here come in groups of 4, {status, mode, amount, turns}, with no chance
          // roll.
          for(i = 0; item.extras != null && i < item.extras.length; i += 4) {
               for(int j = 0; j < 3; ++j) {
                    this.statusTimers[item.extras[i]][j] = item.extras[i + j + 1];
               }
          }

          if (this.getStat(10, 4) != 0) {
               this.setStat(10, 4, this.getEffectiveStat(10), true);
          }

     }

     /**
      * Drains HP from status 14's row: flat amount in mode 1, else that percentage of current HP
      * (100 HP at 10 loses 10). Then marks the tracker and sets its mode to 5.
      */
     public final void applyRecovery(int value) {
          int mode = this.statusTimers[14][0];
          int amount = this.statusTimers[14][1];
          int hp = this.getStat(3, 0);
          int change;
          if (mode == 1) {
               change = 0 - amount;
          } else {
               change = 0 - hp * amount / 100;
          }

          int newHp = SaveManager.clamp(change + this.getStat(3, 0), this.getStat(2, 3));
          this.lastHpChange = newHp - this.getStat(3, 0);
          this.setStat(3, 0, newHp, true);
          this.statusTracker.marked = true;
          this.statusTracker.setMode(5);
     }

     /**
      * Types 10-14 map to equip slots 0-4. Equipping first removes the item already in that slot
      * through a recursive unequip, so its bonuses are undone.
      */
     public final void applyItemBonus(ItemDef item, boolean equipping) {
          byte sign;
          if (equipping) {
               // take off whatever is currently in the slot first
               if (this.equipSlots[item.type - 10] > 0) {
                    int slotType = item.type;
                    this.applyItemBonus(Database.getItem(this.equipSlots[slotType - 10]), false);
               }

               sign = 1;
          } else {
               sign = -1;
          }

          // usedCount counts equipped copies; adding sign * id fills an empty slot with the id and
          // unequipping subtracts it back to 0.
          item.usedCount += sign;
          this.equipSlots[item.type - 10] += sign * item.id;
          short[] effects = item.params;

          // Params from index 4 are {stat, field, amount} triples, applied with the sign and
          // followed by a field 3 recompute.
          for(int i = 4; effects != null && i < effects.length; i += 3) {
               this.setStat(effects[i], effects[i + 1], effects[i + 2] * sign, false);
               this.setStat(effects[i], 3, (this.getStat(effects[i], 0) + this.getStat(effects[i], 1)) * this.getStat(effects[i], 2) / 100, true);
          }

          // Removing a bonus can lower max HP or MP, so current values are cut down to the new
          // caps.
          if (this.getStat(3, 0) > this.getStat(2, 3)) {
               this.setStat(3, 0, this.getStat(2, 3), true);
          }

          if (this.getStat(5, 0) > this.getStat(4, 3)) {
               this.setStat(5, 0, this.getStat(4, 3), true);
          }

     }

     /**
      * Returns false only when targetLevel is below the current level; otherwise steps one level
      * at a time. Each step applies growth, restores HP and MP, and adds skill ids that are due
      * but not learned to notifications without adding them to skillIds.
      */
     public final boolean learnSkills(int targetLevel, Vector notifications) {
          int level = this.getStat(0, 0);
          if (targetLevel < level) {
               return false;
          }

          int levels = targetLevel - level;
          int newLevel = level;

          for(int step = 0; step < levels; ++step) {
               ++newLevel;
               int[] table = DataLoader.intTables[this.heroIndex - 1];
               // The growth table starts at level table[0] with 8 entries per level: level 3 with
               // table[0] = 1 gives (2 << 3) + 1 = 17, holding stat 1 field 0, then gains for
               // stats 2, 4, 6, 7, 8, 12, 10.
               int base = (newLevel - table[0] << 3) + 1;
               this.setStat(0, 0, newLevel, true);
               // Runs before the new stat 1 field 0 is written, so field 4 keeps its remainder
               // against the old value: 130 against 100 leaves 30.
               this.setStat(1, 4, this.getStat(1, 4) % this.getStat(1, 0), true);
               this.setStat(1, 0, table[base], true);
               this.setStat(2, 0, table[base + 1], false);
               this.setStat(4, 0, table[base + 2], false);
               this.setStat(6, 0, table[base + 3], false);
               this.setStat(7, 0, table[base + 4], false);
               this.setStat(8, 0, table[base + 5], false);
               this.setStat(12, 0, table[base + 6], false);
               this.setStat(10, 0, table[base + 7], false);

               // Recomputes field 3 for stats 2 onward so the gains take effect.
               for(int stat = 2; stat < this.statValues.length; ++stat) {
                    int[] row;
                    (row = this.statValues[stat])[3] = (row[0] + row[1]) * row[2] / 100;
               }

               // A level-up refills HP and MP to the new maxima.
               this.setStat(3, 0, this.getStat(2, 3), true);
               this.setStat(5, 0, this.getStat(4, 3), true);
               this.actedThisTurn = false;
               short[] unlocks = DataLoader.tileMaps[this.heroIndex];
               int currentLevel = this.getStat(0, 0);

               // The unlock list holds {level, item id} pairs; ids at this exact level are always
               // reported, earlier ones only when not already in skillIds.
               for(int i = 0; i < unlocks.length; i += 2) {
                    if (unlocks[i] <= currentLevel) {
                         ItemDef item = Database.getItem(unlocks[i + 1]);
                         if (unlocks[i] == currentLevel || unlocks[i] < currentLevel && this.findSkillSlot(item.id) == -1) {
                              Integer integer = new Integer(item.id);
                              if (notifications.indexOf(integer) < 0) {
                                   notifications.addElement(integer);
                              }
                         }
                    }
               }
          }

          // Also true when targetLevel equals the current level and nothing changed.
          return true;
     }

     public final boolean isStatusActive(int index) {
          if (this.statusTimers[index][2] > 0) {
               return true;
          } else {
               return false;
          }
     }
}
