import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
  static final int EV_INIT = 2;  
  static final int EV_DRAW = 3;

  public static char[] charTableA;
  public static char[] charTableB;
  public static char[] charTableE;
  public static char[] charTableF;
  public static char[] charTableG;

  public static int pendingTasks;
  public static int eventType;

  public static Assets assets;

  public static int currentItem = -1;
  
  public static byte frameState = 0;

  public static Graphics graphics;

  public static int cursorX;
  public static int cursorY;
  
  public static Dialog currentLevel = null;

  public static int currentIndex;
  public static int[] flagsArray;

  public static int progress;
  public static int frameCounter;
  
  public static boolean dirty;

  public static int difficulty;

  public static boolean canAct;
  public static boolean busy;

  public static int choiceA;
  public static int choiceB;

  public static boolean fadeIn;
  public static boolean fadeOut;
  public static boolean dataLoaded2;

  public static int anchorX;
  public static int playerSide;
  public static int activeLayer;

  public static byte[] dataBuffer;

  public static int animFrame;
  public static int animFrame2;

  public static boolean menuOpen;

  public static int blackScore;

  public static byte[][] collisionGrid;

  public static int[] cellCounts = new int[2];

  public static byte[][] cellFlags;
  public static int[] cellRowCount;

  public static int attackMode;

  public static int[] attempts;

  public static byte[][][] unitList;
  public static byte[][][] animDataG;
  public static byte[][][] animDataH;

  public static int activeSide;
  public static int activeSide2;
  public static int cameraOffset;

  public static byte[] baseSpeed;

  public static int gameOver;
  
  public static int[] hudXs;
  public static int[] hudYs;

  public static int boardX;
  public static int boardY;

  public static int bonusCount;
  public static boolean attackPending;
  public static int attackableCount;
  public static boolean attackAllPending;

  public static int activeOwner;
  
  public static boolean debugMode = false;
  public static boolean cheatMode = false;
  public static boolean playerChosen = false;
  
  // Restores the saved game state from a serialized payload
  private static void loadGameData(byte[] payload)
  {
    ByteArrayInputStream in = new ByteArrayInputStream(payload);
    DataInputStream data = new DataInputStream(in);
    try
    {	
      // Reads the save in a fixed order that must mirror how it was written; array shapes are
      // taken from the already-allocated fields, so those must be sized before this runs.
      for (int i = 0; i < unitList.length; i++)
      	for (int j = 0; j < unitList[i].length; j++)
      		data.read(unitList[i][j]);
      
      for (int i = 0; i < animDataG.length; i++)
      	for (int j = 0; j < animDataG[i].length; j++)
      		data.read(animDataG[i][j]);

      for (int i = 0; i < animDataH.length; i++)
      	for (int j = 0; j < animDataH[i].length; j++)
      		data.read(animDataH[i][j]);

      for (int i = 0; i < collisionGrid.length; i++)
      		data.read(collisionGrid[i]);
      
      for (int i = 0; i < cellFlags.length; i++)
  		data.read(cellFlags[i]);
      
      for (int i = 0; i < cellRowCount.length; i++)
    	cellRowCount[i] = data.readInt();
      
      for (int i = 0; i < attempts.length; i++)
      	attempts[i] = data.readInt();
      
      // After the per-array blocks come scalars in a fixed order: three ints, boolean, int,
      // boolean, int; reordering or changing a type misaligns every later field.
      activeSide2 = data.readInt();
      cameraOffset = data.readInt();
      bonusCount = data.readInt();
     
      attackPending = data.readBoolean();
      attackableCount = data.readInt();
      attackAllPending = data.readBoolean();
      
      activeSide = data.readInt();
      
      data.read(baseSpeed);

      cellCounts[0] = data.readInt();
      cellCounts[1] = data.readInt();
      
      for (int i = 0; i < hudXs.length; i++)
        	hudXs[i] = data.readInt();
      
      // An exception (for example end of stream) stops loading at that point and is swallowed,
      // leaving earlier fields updated and later ones unchanged.
      for (int i = 0; i < hudYs.length; i++)
        	hudYs[i] = data.readInt();
    }
    catch (Exception e) 
    {
    	
    }
  }
  
  
  private static void loadSaveSlot()
  {
	try
	{
		RecordStore recordstore = null;
		// Stays -1 when the store holds no records, so difficulty becomes -1 in that case.
		int lastSave = -1;
		
	    recordstore = RecordStore.openRecordStore("0",true);
	    if(recordstore.getNumRecords() > 0){
	    	// The record needs at least 5 bytes; a shorter one throws, is swallowed, and leaves
	    	// difficulty untouched and the store unclosed.
	    	byte[] payload = recordstore.getRecord(1);
	    	// bytes 1..4 of the first record hold a big-endian int
	    	lastSave = ((payload[1] & 0XFF) << 24)
	            | ((payload[2] & 0XFF) << 16)
	           | ((payload[3] & 0XFF) <<  8)
	           | ((payload[4] & 0XFF) <<  0);
	    	}    
	    	recordstore.closeRecordStore();
	    	
	    	difficulty = lastSave;
	}
	catch(Exception e){}
  }

 
  
  private static void handleStateChange(int stateTransition)
  {
    if (stateTransition == EV_INIT) 
    {
      // Input reset, queue draining and collection run only for progress 0..6, before the
      // progress-specific step.
      if (progress <= 6) 
      {
         resetInput();
         
         // Loops until dequeue brings pendingTasks to zero; if dequeue never lowers it this does
         // not end.
         while (pendingTasks > 0)
      	   dequeue();
         
         System.gc(); 
      }
      switch (progress) 
      {
      case 0: initSpriteFrames();break;
      case 1: 
    	  reset();
    	  clearPending();
    	  refreshLayout();
    	  // frameState above zero selects item 321, otherwise 322; later page choices test
    	  // currentItem == 321 to pick between page sets.
    	  if (frameState <= 0)
    		  setItemState(322);
    	  else
    		  setItemState(321);
         break;
      
      case 2: 
    	  loadPack(9); 
      	  break;
      
      case 3: 
        if (GameCanvas.menuOpen) 
        {
          pushPage(243); 
          break;
        } 
        if (GameCanvas.canAct) 
        {
          pushPage(currentItem == 321 ? 255 : 217);
          GameCanvas.canAct = false;
          break;
        } 
        // Pending level result pushes a header page, then a second page chosen by level mode, and
        // clears the flag so it shows once.
        if ((currentLevel != null) && (currentLevel.pending)) 
        {
          pushPage(currentItem == 321 ? 708 : 669);
          if (currentLevel.mode == 1) {
            pushPage(currentItem == 321 ? 741 : 702);
          }
          else 
          {
            pushPage(currentItem == 321 ? 736 : 697);
          }
          currentLevel.pending = false;
        } else if (playerChosen) 
        {
          playerChosen = false;
          pushPage(1);
          setCurrentPage(14);
        } 
        else 
        {
          int f;
          
          // Owner matching playerSide uses choiceA, matching activeLayer uses choiceB, otherwise
          // page 1.
          if (activeOwner == playerSide) 
          {
            f = choiceA;
          } 
          else if (activeOwner == activeLayer) 
          {
            f = choiceB;
          }
          else
          {
            f = 1;
          }
          pushPage(f);
        }
        
        // Both choices are reset to 1 after every progress-3 pass, whichever branch ran.
        choiceB = choiceA = 1;
        
        blackScore = -1;
        break;
      default:
        // The fade flags return early, skipping tickFrame and updateAnimations for that event.
        if (fadeIn)
        {
        	fadeIn = false;
        	startTurnSequence();
        	return;
        }
        if (fadeOut)
        {
          System.out.println("starting IGP");	
          fadeOut = false;
          tick();
          System.out.println("IGP started");
          return;
        }
      }
      tickFrame();    
      
      updateAnimations(83);
      
      if (progress == 5 && debugMode == true)
    		debugMode = false;
    } 
    else if (stateTransition == EV_DRAW) 
    {
      if (debugMode) 
      {

      	if (cheatMode)
      	{
      		graphics.setColor(0);
      		// Clip and fill cover a fixed 240x320 area once, then cheatMode is cleared so the
      		// clear is not repeated.
      		graphics.setClip(0, 0, 240, 320);
      		graphics.fillRect(0, 0, 240, 320);
      		cheatMode = false;
      	}

    	dirty = false;
        // loading progress bar
        graphics.setColor(0x3F45FF);
        // Width is 220*(progress+1)/6: progress 2 gives 110, progress 5 gives the full 220.
        graphics.fillRect(10, 310, 220 * (progress + 1) / 6, 5);      
      } 
      else 
      {
        dirty = true;
        paintPages(graphics);
      }
    } 
    else if (stateTransition == 5) 
    {
      fadeIn = false;
      fadeOut  = false;
      dataLoaded2  = false;
      busy = false;
    }
    else if (stateTransition == 4)
    {
      // do cleanup
    	setBuffers((byte[])null,(byte[])null);
    	drainPages();
    	unloadPack(9);
    }
  }
  

  private static boolean isStageCompleted()
  {
    // The top bit is masked off, so only the lower 31 bits must equal 1; also requires progress
    // above 3.
    if ((((flagsArray[currentIndex] & 0x7FFFFFFF) == 1) && (progress > 3))) {
      return true;
    }
    return false;
  }
  
}
