/*
 * Animates one actor on screen. step advances a per-tick motion mode (bounce, wobble, rush, rest,
 * floating numbers) from small offset tables. drawBody draws a frame of the owner's portrait sheet
 * for the current animState. drawEffects overlays the rest icon, the floating HP/MP digits and the
 * status arrows. The Character given at construction supplies the side, the stat changes and the
 * status flags, and mode and tick are shared by step and both draw methods. drawBody must run
 * before drawEffects in a frame, because it sets drawX, drawY and the afterPause counter that
 * place and time the arrows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Actor
{

// public fields
    public boolean grounded = true;	//actor is grounded?
    /**
     * velocityX is never added to posX; drawBody uses it as a per-frame offset from posX or
     * slideX, so a rush value of 26 draws the sprite 26 px off its position for that tick. Every
     * animState except 0 draws from slideX and slideY.
     */
    public int 	   posX, 	 	 //	x-position
                   posY, 	   	 //  y-position
                   velocityX,     //  x-coordinate velocity
                   animState = 0,
                   slideX,  ///x-origin while sliding
                   slideY,  ///y-origin while sliding
                   hitboxWidth,
                   hitboxHeight,
                   flapIndex;  ///used by Flapping animation
    public boolean marked = false;
    /**
     * Zero means the next drawBody takes the height from the portrait sheet; set it beforehand to
     * override that.
     */
    public int spriteHeight = 0;
                   
    
// private fields
    private Character  world;
    /**
     * floatOffset lifts the floating digits and the rest icon; setPosition clears it, setMode does
     * not.
     */
    private int velocityY, //  y-coordinate velocity
                floatOffset, 
                mode, 
                tick;
    /**
     * Makes drawEffects show MP digits instead of HP digits in mode 5.
     */
    private boolean secondPhase;

    public Actor( Character owner )
    {
    	world = owner;	
    }

    /**
     * Also clears the offsets so the sprite draws exactly at the new point; mode and tick keep
     * running.
     */
    public final void setPosition( int x, int y )
    {
        posX = x;
        posY = y;
        velocityX = velocityY = floatOffset = 0;
    }


    /**
     * Restarts the mode's table at tick 0; because step ends with tick++, the first step after
     * this reads entry 0 and the next reads entry 1.
     */
    public final void setMode( int mode )
    {
        this.mode = mode;
        tick = 0;
        velocityX = velocityY = 0;
        secondPhase = false;
    }


    /**
     * Called once per tick; returns true only when idle and not in the pause animState 7, unlike
     * isBusy, which ignores animState.
     */
    public final boolean step( ) {

        switch( mode )
        {
 
        	case 0: //idle
        		velocityX = 0;
        		velocityY = 0;
            break;


            case 1: //horizontal bounce
                // Nine entries, so a bounce lasts nine steps before falling back to idle; enemies
                // mirror the sign of each offset.
                if( tick < bounceTable.length ) {
                   velocityX = bounceTable[tick];
                   velocityX = (world.isEnemy)? -velocityX : velocityX;
                   velocityY = 0;
                   break;
                }

                setMode( 0 );
                break;


			case 2: //wobbling
	            if( tick < wobbleTable.length ) {
	                velocityX = wobbleTable[tick];
	                velocityX = (world.isEnemy)? -velocityX : velocityX;
	                velocityY = 0;
	                break;
	            }

	            setMode( 0 );
	            break;

            case 3: //rush
                // Trace: ticks 0-3 hold at 0, ticks 4-11 offset the sprite by 26 px (-26 for
                // enemies), and tick 12 returns to idle.
                if( tick < 12 ) {

                    velocityX = (tick > 3)? (world.isEnemy)? -26 : 26
                    	        		  : 0;

                    velocityY = 0;
                    break;
                }

                setMode( 0 );
                break;

            case 4: //rest
                // Holds still for five steps; drawEffects switches the rest icon to frame 1 once
                // tick reaches 5, between the fifth step and the one that returns to idle.
                if( tick < idleTable.length ) {
                    velocityX = 0;
                    velocityY = 0;
                    break;
                }

                setMode( 0 );
                break;

            case 5: //floating
               if( tick < jumpArcTable.length ) {
   			
				//no HP change to show: go straight to the MP phase
				if ((world.lastHpChange == 0) && (tick==0)) {
	                secondPhase = true;
				}
					
                // Fourteen entries: the lift peaks at -13 on tick 3, drops back to 0, then makes a
                // smaller hop to -5.
                floatOffset = jumpArcTable[ tick ]; 
                				// notice we aren't using velocity, 
                				//this works like an animation table
                break;
		                }
		
				// A nonzero MP change after the HP arc replays the table for the MP digits; tick=0
				// is followed by tick++, so the replay starts at index 1.
				if( !(secondPhase) && (world.lastMpChange != 0) ) {
		                		secondPhase=true; tick=0;
								break;
	            }

                setMode( 0 );
                break;
        }

        tick++;

        return  (mode == 0) && (animState != 7);
    }

    /*
     * Draws the actor's sprite for the current animation state,
     * updating drawX and drawY.
     */

    public final void drawBody( Graphics g ) {
        
    	/* an enemy that is not grounded blinks, and stops being drawn after a while */
			if(!(grounded) && (world.isEnemy)){
				// Trace from 0: calls raise the counter to 1 through 8 and skip drawing at 3 and
				// 6, so the sprite flickers for eight calls and is not drawn after that.
				if( InvisibleWipe > 7 )
		        return;

				InvisibleWipe++;
				if( InvisibleWipe%3 == 0 )
				return;
			}
            
            // Counts frames actually drawn, not blinked-out calls; drawEffects times the status
            // arrows from it.
            afterPause++;
            
            // drawEffects recomputes the same value so the arrows line up with the sprite.
            final int yDisplacement = (world.isEnemy)? 3 : 8;
            
            int xDisplacement = 0;
            
            // Reset first, so an animState with no case below draws at (0, 0) plus yDisplacement.
            drawX = 0;
            drawY = 0;
           
            final TileSheet current = Database.getImage( world.portraitId );
            
            //take the sprite size from the sheet's frames when not set yet
            if( spriteWidth == 0 ) spriteWidth = current.getFrameWidth();
            if( spriteHeight == 0 ) spriteHeight = current.getFrameHeight();
            int frame = 0;
            switch( animState )
            {
                case 0: slideX = 0;    slideY = 0;
                		if( !(world.isEnemy) && world.actedThisTurn ) {
	                   			frame = 3;
                		} else {
                        		final int SWING = 2;	//swing decays by this much per frame
                        			// Shrinks by 2 per frame and stops at 0, for example 5, 3, 1,
                        			// 0.
                        			animSwing = (animSwing-SWING>=0) ? animSwing-SWING : 0;
	                    	
                                    if( world.isEnemy )
                                    {
                                    	frame   = 0;
                                    	xDisplacement = animSwing;
                                    }
                                    else //a hero swings the other way
                                    {
                                    	xDisplacement = -animSwing;

                                    	// Heroes show frame 2 while bouncing or wobbling and frame
                                    	// 0 otherwise.
                                    	frame = ( (mode == 1) || mode == 2) ? 2 : 0;
                                    }
                        }


                        // Centres the sprite on posX + velocityX and puts its bottom edge on posY.
                        drawX = posX + velocityX - (spriteWidth / 2);
                        drawY = posY - spriteHeight;
 
                    break;
                    
                case 1:  //flapping animation
                    
                    // Past the 14 table entries disp is 0, so slideX stops moving.
                    final byte disp = ( flapIndex < flapTable.length )
                                       ? flapTable[flapIndex] : 0;
                    // Frame 1 for flap indices 4 through 7, frame 0 otherwise.
                    frame = ( (flapIndex > 3) && (flapIndex <= 7) ) ? 1 : 0;
                    
                    final int shift;
                    if(world.isEnemy) {
                                    // Enemies slide by the negated entry: +4 at index 1 and -4 at
                                    // index 8. The entries sum to -1, so a full run moves slideX 1
                                    // px right.
                                    shift = -disp;
                    } else {
                                    shift = 0;
                                    frame = 0;
                    }

                    slideX += shift;

                    // Only counts up here; nothing in this class resets it.
                    flapIndex++;

                    drawX = slideX + velocityX - (spriteWidth / 2);
                    drawY = slideY - spriteHeight;
                    break;

                    case 2:
                    case 3:
                        drawX = slideX + velocityX - (spriteWidth / 2);
                        drawY = slideY - spriteHeight;
                        
                        // Heroes use frame 1 in states 2 and 3, while enemies keep frame 0.
                        if( !(world.isEnemy) )
                            frame = 1;
                    break;
                                    
                    case 4:
                        drawX = slideX + velocityX - (spriteWidth / 2);
                        drawY = slideY - spriteHeight;
                        
                    break;
                    
                    case 7: //short pause, then back to state 0

                        // Pre-increment: the sixth call in state 7 returns to state 0, which
                        // step's return value waits for.
                        if ( (++AnimTime) > 5 ) {
                            animState = 0;
                            AnimTime = 0;
                        }

                        drawX = slideX + velocityX - (spriteWidth / 2);
                        drawY = slideY - spriteHeight;
                    break;
              }

            // xDisplacement is not folded into drawX, so drawEffects places the arrows from the
            // unswung position.
            current.drawFrame( g, frame, drawX +
                               xDisplacement,
                               drawY + yDisplacement);
    }

    public final void drawEffects( Graphics g )
    {
    	// The rest icon's second frame.
    	final int aEffect = 1;
    	
        switch( mode )
        {
            case 4: //rest icon
            {
                TileSheet current;

                // Centred on posX with its bottom edge 7 px above posY + floatOffset; skipped when
                // the sheet lookup returns null.
                if( (current = Database.getImage(
                  Database.REST_ICON ) ) != null )
                      current.drawFrame( g,
                               (tick >= idleTable.length)?
                                aEffect : 0,
                                posX - (current.getFrameWidth() / 2),
                                posY + floatOffset - 7 - current.getFrameHeight() );

                break;
            }



           case 5: //floating numbers: HP change, then MP change
           {
                // Nothing is drawn when both changes are zero, though mode 5 still runs its arc.
                if( (world.lastHpChange == 0) &&
                    (world.lastMpChange == 0) ) break;

                // A positive change picks the UP sheet, and zero or negative picks DOWN. At tick 3
                // the lift is -13, so the digits sit 20 px above posY.
                if( !(secondPhase) )
                {
                    final TileSheet current = Database
                      .getImage(
                      (world.lastHpChange > 0)?
                       Database.HP_UP
                        : Database.HP_DOWN );

                    Screen.drawDigits( world.lastHpChange, 1,
                                       current,
                                       g,
                                       posX,
                                       posY + floatOffset - 7 );
                }
                else
                {
                    final TileSheet current = Database.getImage(
                      (world.lastMpChange > 0)?
                       Database.MP_UP
                        : Database.MP_DOWN );

                    Screen.drawDigits( world.lastMpChange, 1,
                                       current,
                                       g,
                                       posX,
                                       posY + floatOffset - 7 );
                }

                break;
           }
        }
        final int yDisplacement = (world.isEnemy)? 3 : 8;
        
        // Arrows only for actors that have not acted, have a positive getStat(3, 0) and are not
        // the leader.
        if( (!world.actedThisTurn) 
          && (world.getStat( 3, 0 ) > 0) 
            && (!world.isLeader) ) { //status arrows beside the sprite
            	 
        	// Used only by the right arrow's vertical position.
        	final int arrowOffset = (((world.isEnemy)) ? -8 : 10);
        	if( world.isStatusActive( 14 ) )
        	{
                // The arrow's right edge is 5 px left of the sprite centre, and its bottom is 3 px
                // below the drawn top of the sprite.
                final TileSheet arrow = Database.getImage(Database.STATUS_LEFT);

                // While cooldowns[14] is 20 or less, the arrow shows frame 0 only when afterPause
                // is a multiple of 3, counting each showing. After 21 showings (about 63 frames)
                // it draws every frame, cycling frames 0-2 every three frames.
                if( cooldowns[14] > 20 )
                        arrow.drawFrame( g, (afterPause / 3) % 3, drawX + (spriteWidth / 2) - 
                          arrow.getFrameWidth( ) - 5, 
                          drawY + yDisplacement - arrow.getFrameHeight( ) + 3 );
                else if( (afterPause % 3) == 0 ) {
                        cooldowns[14]++;
                        arrow.drawFrame( g, 0, drawX + (spriteWidth / 2) - 
                          arrow.getFrameWidth( ) - 5, 
                          drawY + yDisplacement - arrow.getFrameHeight( ) + 3 );
                    }
            }

            if( world.isStatusActive( 15 ) )
            {
                // The left edge is 5 px right of the sprite centre, moved vertically by
                // arrowOffset; its intro is counted in cooldowns[15] in the same way.
                final TileSheet arrow = Database.getImage(Database.STATUS_RIGHT);

                if( cooldowns[15] > 20 )
                        arrow.drawFrame( g, (afterPause / 3) % 3, drawX + (spriteWidth / 2)
                          + 5,
                          drawY + yDisplacement + arrowOffset - arrow.getFrameHeight( )
                            + 3 );
                else if( (afterPause % 3) == 0 )
                    {
                        cooldowns[15]++;
                        arrow.drawFrame( g, 0, drawX + (spriteWidth / 2) + 5,
                          drawY + yDisplacement + arrowOffset - arrow.getFrameHeight( ) + 3 );
                    }
            }
        }
    }

    /**
     * True for any mode but idle, whatever animState is.
     */
    public final boolean isBusy( )
    {
        return  mode != 0;
    }

    /**
     * Restarts the blinking intro for one status index (14 and 15 are read); an index outside 0-18
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void resetCooldown( int of ) 
    { cooldowns[of] = 0; }

/*
* Var. Declaration stuff
*/

///Tables driving the animations
    private static byte[]
        bounceTable = { 3, -2, 2, -1, 1, 0, 0,0, 0 },
        wobbleTable = { 1, -1, 1, -1, 1, -1, 0 },
        jumpArcTable = { 0, -7, -12, -13, -10, 0, -3, -5, -3, 0, 0, 0,0, 0 },
        flapTable = {0, -4, -2, -1, 0, 0, 0, 0, 4,2, 0, 0, 0, 0},
        idleTable = {0, 0, 0, 0, 0};
        

///var. for checks
    private int InvisibleWipe; //blink counter
    
///var. for amount of timing...
	private int afterPause = 0; //frames drawn
	/**
	 * drawBody decays it by 2 per frame toward 0 and adds it to the idle pose.
	 */
	private int animSwing; //idle swing offset

    /**
     * drawX and drawY keep the sprite's top-left from the last drawBody for drawEffects; cooldowns
     * holds one intro counter per status index.
     */
    private int drawX, drawY,
                spriteWidth = 0,
                cooldowns[] = new int[19], 
                AnimTime = 0;
}
