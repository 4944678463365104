/*
 * A Processing game that turns a level image into a grid of typed cells and drops a horizontal
 * line of live columns down through it each frame. A cell stops a column if its type is 3, or if
 * it matches the side the player has toggled to with a key or gamepad button. When the line
 * reaches the bottom, dies out or overflows, each surviving column adds one unit to a liquid
 * deposit below the level, and a new line starts. When a deposit column fills, the round is won;
 * when every column is empty, it is lost. A 100-frame title animation then resets the board.
 */
import processing.core.PApplet;
import processing.core.PImage;

import procontroll.ControllDevice;
import procontroll.ControllIO;

public class OSBprotoNo7 extends PApplet {

  /* Format de niveau :
   - fonds en rouge (255) et vert (255)
   - collisions et pluie en bleu (255)
   */
  int pxS = 3; // en px
  /**
   * Indexed [x][y] in level pixels, and rebuilt from the level image at setup and again at the
   * start of every title screen.
   */
  Dpixel[][] px;

  /**
   * Cells of this type block the falling line and are drawn bright; 1 + value % 2 switches it
   * between 1 and 2.
   */
  int currentForeground = 1; // 1 => rouge, 2 => vert

  /**
   * Grows by 0.1 for each non-empty cell drawn in punk mode and is wrapped at 65535 once per
   * frame, so the blink phase shifts from cell to cell.
   */
  float seqMotif = 0;

  PImage level;

  // stockage de la courbe et gestion visuelle de la chute
  boolean[] lifeLine;
  /**
   * Liquid height per column in units of pxS, starting at ceil(10/2.0) = 5.
   */
  int[] depot;
  int depotSize = 10; // epaisseur en pixels
  /**
   * Current row of the falling line, from 0 up to level.height + depotSize.
   */
  int depotFall = 0;

  boolean punkMode = false;

  int lowlandCount = 0;
  /**
   * Set to +100 or -100 when a round ends; the title branch moves it one step toward zero per
   * frame.
   */
  int titleScreenCount = 0; // cnt > 0 => player wins, cnt < 0 => player loses

  /**
   * floor(fallSpeed) is the number of one-row steps per frame: 1.0 rises by 0.15 per round up to a
   * cap of 2.0, so later rounds take two steps.
   */
  float fallSpeed = 1.0f; // pixels de chute par frame

  int nbPlays = 0;

  // building/ retrieving the gamepad input controller
  ControllIO controllIO;
  ControllDevice[] joypad;

  public void setup() {
    // instancing ControllIO
    controllIO = ControllIO.getInstance(this);
    // One slot per detected device; buttons 0 and 1 of each device both call handleButton1Press.
    joypad = new ControllDevice[controllIO.getNumberOfDevices()];
    for (int i = 0; i < joypad.length; i++) {
      joypad[i] = controllIO.getDevice(i);
      
      // plug buttons 1 and 0 to the same event handler
      joypad[i].plug(this, "handleButton1Press", 0, 1);
      joypad[i].plug(this, "handleButton1Press", 0, 0);
      
    }

    level = loadImage("level1.png");
    px = new Dpixel[level.width][level.height];
    lifeLine = new boolean[level.width];
    depot = new int[level.width];
    for (int i=0;i<depot.length;i++) {
      lifeLine[i] = true; // starter
      depot[i] = ceil(depotSize/2.0f);
    }

    // Adds depotSize rows below the level to hold the deposit.
    size(level.width*pxS, level.height*pxS+depotSize*pxS);
    colorMode(HSB);

    frameRate(40);

    // Red is tested first, then green, then blue, so a pixel with both red and blue at 255 becomes
    // type 1.
    for (int x=0;x<level.width;x++) {
      for (int y=0;y<level.height;y++) {
        if ( red(level.get(x, y)) == 255 ) {
          px[x][y] = new Dpixel(x, y, 1);
        } 
        else if ( green(level.get(x, y)) == 255 ) {
          px[x][y] = new Dpixel(x, y, 2);
        } 
        else if ( blue(level.get(x, y)) == 255 ) {
          px[x][y] = new Dpixel(x, y, 3);
        } 
        else {
          px[x][y] = new Dpixel(x, y, 0);
        }
      }
    }
    noSmooth();
    noStroke();
  }



  public void draw() {

    if (titleScreenCount == 0) {


      // six chances sur 100 de générer une nappe
      if (random(100)<6) {
        float regionDiv = 5.0f;

        // x0 lies in [0, 4/5 width) and y0 in [1/5, 4/5) of the height; each side of the patch
        // spans less than a fifth of the level.
        int x0 = (int)random(level.width - (level.width/regionDiv) );
        int y0 = (int) (random(level.height - (level.height*2/regionDiv)) + level.height/regionDiv);
        int x1 = x0 + (int)random(level.width/regionDiv);
        int y1 = y0 + (int)random(level.height/regionDiv);

        int newType = floor(random(2))+1;

        // band is 5 to 24 rows: rows within band of the patch's top or bottom are emptied and only
        // the middle gets newType, so a patch shorter than 2*band is fully cleared.
        int band = floor(random(20)+5);

        for (int x=x0;x<x1;x++) {
          for (int y=y0;y<y1;y++) {
            if (y>= y0+band && y<= y1-band) {
              px[x][y].type = newType;
            } 
            else {
              px[x][y].type = 0;
            }
          }
        }
      }

      background(0);
      fill(255);

      seqMotif%=65535;
      for (int y=0;y<level.height;y++) {
        for (int x=0;x<level.width;x++) {
          if (!punkMode) {
            px[x][y].displaySoft();
          } 
          else {
            px[x][y].displayPunk();
          }
        }
      }

      // affichage LIGNE DE DEPOT
      fill(170, 85, 85);
      rect(0*pxS, height-depotSize*pxS, level.width*pxS, 1*pxS);
      for (int i=0;i<lifeLine.length;i++) {
        if (lifeLine[i]) {
          fill(170, 255, 255);
          rect(i*pxS, depotFall*pxS, pxS, 1*pxS);
        }
      }

      // affichage flux LIQUIDE
      fill(170, 255, 255);
      for (int i=0;i<depot.length;i++) {
        rect(i*pxS, height-depot[i]*pxS, pxS, depot[i]*pxS);
      }


      // retrieving game status infos
      boolean noLife = true;
      for (int j=0;j<depot.length;j++) {
        if (lifeLine[j]) {
          noLife = false;
        }
      }
      int depotTotal = 0;
      for (int j=0;j<depot.length;j++) {
        depotTotal+= depot[j];
      }
      boolean overflow = false;
      for (int j=0;j<depot.length;j++) {
        // While depotFall < level.height the right side exceeds depotSize, so only a column
        // already past depotSize can trigger overflow at that point.
        if ( lifeLine[j] && (depot[j] > depotSize-(depotFall-level.height)) ) {
          overflow = true;
        }
      }

      // avance de la chute, un pixel par pas
      for (int step=0;step<floor(fallSpeed);step++) {
        depotFall++;
        if (depotFall >= level.height+depotSize || noLife || overflow) {
          // Pushing step to ceil(fallSpeed) ends the step loop after this reset.
          step=ceil(fallSpeed);
          // RAZ de depotFall, génération de nouvelle lifeline
          int lifeStart = (int)random(level.width / 2);
          // The new line is at least 30 columns wide and starts in the left half; columns past the
          // width are simply never set.
          int lifeEnd = (int) max(lifeStart + random(level.width / 2), lifeStart + 30);

          fallSpeed = min(fallSpeed + 0.15f, 2.0f);

          // Integer thresholds per column for depotSize 10 are 2, 3 and 5; the moduli 1, 3, 4 and
          // 5 set how often lowlandCount returns to 0, and % 1 always gives 0.
          if (depotTotal < depot.length * (depotSize/4) ) {
            lowlandCount = (lowlandCount + 1) % 1;
          } 
          else if (depotTotal < depot.length * (depotSize/3) ) {
            lowlandCount = (lowlandCount + 1) % 3;
          } 
          else if (depotTotal < depot.length * (depotSize/2) ) {
            lowlandCount = (lowlandCount + 1) % 4;
          } 
          else {
            lowlandCount = (lowlandCount + 1) % 5;
          }

          // Surviving columns gain a unit, every column loses one when lowlandCount is 0, and only
          // columns in [lifeStart, lifeEnd) are alive for the next drop.
          for (int col=0;col<depot.length;col++) {
            if (lifeLine[col]) {
              depot[col]++;
            }
            if (lowlandCount == 0) {
              depot[col]--;
            }
            if ( (col >= lifeStart) && (col < lifeEnd) ) {
              lifeLine[col] = true;
            } 
            else {
              lifeLine[col]=false;
            }
          }

          depotFall = 0;
        }
        // gestion des HIT
        if (depotFall < level.height) {
          for (int col=0;col<lifeLine.length;col++) {
            if ( lifeLine[col] && (px[col][depotFall].type == currentForeground || px[col][depotFall].type==3)) {
              lifeLine[col] = false;
              px[col][depotFall].type = 0;
              fill(0, 255, 255);
              // Draws the hit flash up to five rows above the hit.
              rect(col*pxS, (depotFall-ceil(random(5)))*pxS, pxS, pxS);
            }
          }
        }
      }

      // TEST DE GAMEOVER
      boolean allEmpty = true;
      for (int col=0;col<depot.length;col++) {
        if (depot[col]>0) {
          allEmpty = false;
        }
        // A full column wins; allEmpty is tested afterwards, but it cannot be true when a column
        // is full.
        if (depot[col] >= depotSize) {
          titleScreenCount = 100;
        }
      }
      if (allEmpty) {
        titleScreenCount = -100;
      }
    } 
    else { // gestion de l'écran titre
      // The magnitude is exactly 100 only on the first title frame, so the reset runs once per
      // round.
      if (abs(titleScreenCount) == 100) { // this is starting now, compute
        nbPlays++;
        // Every third play switches to punk rendering.
        if (nbPlays%3 == 0) {
          punkMode = true;
        }
        else {
          punkMode = false;
        }
        
        for (int i=0;i<depot.length;i++) {
          lifeLine[i] = true; // starter
          depot[i] = ceil(depotSize/2.0f);
        }
        for (int x=0;x<level.width;x++) {
          for (int y=0;y<level.height;y++) {
            if ( red(level.get(x, y)) == 255 ) {
              px[x][y] = new Dpixel(x, y, 1);
            } 
            else if ( green(level.get(x, y)) == 255 ) {
              px[x][y] = new Dpixel(x, y, 2);
            } 
            else if ( blue(level.get(x, y)) == 255 ) {
              px[x][y] = new Dpixel(x, y, 3);
            } 
            else {
              px[x][y] = new Dpixel(x, y, 0);
            }
          }
        }
        fallSpeed = 1;
      }
      // A loss flashes random red-hued rectangles and a win blue ones, for 100 frames each.
      if (titleScreenCount < 0) {
        titleScreenCount++;
        fill(0, 255, 255);
        rect(random(width)-width/2, random(height)-height/2, random(width), random(height));
      }
      else {
        titleScreenCount--;
        
        fill(170, 255, 255);
        rect(random(width)-width/2, random(height)-height/2, random(width), random(height));
      }
    }
    // lissage du depot : les écarts de 2px ou plus avec les voisins se nivellent
    for (int i=2;i<depot.length;i++) {
      if (depot[i] - depot[i-1] >=2) {
        depot[i]--;
        depot[i-1]++;
      }
      if (depot[i] - depot[i-1] <=-2) {
        depot[i]++;
        depot[i-1]--;
      }
      if (depot[i] - depot[i-2] >=2) {
        depot[i]--;
        depot[i-2]++;
      }
      if (depot[i] - depot[i-2] <=-2) {
        depot[i]++;
        depot[i-2]--;
      }
    }
  } // end of draw


  class Dpixel {
    int x, y;
    /**
     * Types: 0 empty, 1 solid on side 1, 2 solid on side 2, 3 solid on both sides.
     */
    int type; // 0 => vide ; 1 => plein COTE 1 ; 2 => plein COTE 2 ; 3 => plein COTE BOTH 
    Dpixel(int cellX, int cellY, int type) {
      // Stores screen coordinates, for example cell (4,2) at pxS 3 gives (12,6).
      this.x = cellX*pxS;
      this.y = cellY*pxS;
      this.type = type;
    }

    /**
     * The current side shows for 5 of every 7 phase units, the other side for 10 of every 73, and
     * type 3 for 99 of every 100.
     */
    public void displayPunk() {
      fill(255);
      if (type!=0) {
        seqMotif+=0.1f;
        if ((type ==1 ) || type == 2) {
          if (type == currentForeground) {
            if (seqMotif % 7 <5) {
              rect(x, y, pxS, pxS);
            }
          } 
          else {
            if (seqMotif % 73 < 10) {
              rect(x, y, pxS, pxS);
            }
          }
        }
        if (type == 3) {
          if( seqMotif % 100 <99) {
          rect(x, y, pxS, pxS);
          }
        }
      }
    }
    /**
     * With a single argument fill is a grey level: the current side is drawn at 238, the other at
     * 17 and type 3 at 255.
     */
    public void displaySoft() {
      if (type!=0) {
        if ((type ==1 ) || (type == 2)) {
          if (type == currentForeground) {
            fill(238);
            rect(x, y, pxS, pxS); 
          } 
          else {
            fill(17);
            rect(x, y, pxS, pxS);
          }
        } 
        if (type == 3) {
          fill(255);
          rect(x, y, pxS, pxS);
        }
      }
    }
  }

  // KEYBOARD HOOKS
  public void keyPressed() {
    currentForeground= 1 + currentForeground % 2;
  }

  // joypad button event handler
  public void handleButton1Press() {
    currentForeground= 1 + currentForeground % 2;
  }

  static public void main(String args[]) {
    // Runs full screen on a grey background with the stop button hidden.
    PApplet.main(new String[] {
      "--present", "--bgcolor=#666666", "--hide-stop", "OSBprotoNo7"
    }
    );
  }
}
