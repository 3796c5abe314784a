/*
 * Shows a scene of actors between two animated torches. loadLevel turns a grid of packed kinds
 * into PlayerActor objects placed on a centred lattice of 18 by 30 pixel cells, update steps the
 * torch flames and any actor whose mode has bit 1 set, and drawScene paints the background, the
 * torches and then every actor.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScene extends LevelBoard {
    int frameIndex;
    int frameDown;
    public LevelScene(TimerBar timerbar) {
        super(timerbar);
        frameIndex = 0;
        frameDown = 0;
    }

    public final int getCount() {
        return 0;
    }

    public final void drawScene(Graphics g) {
        GameCanvas gameCanvas = GameCanvas.getInstance();

        g.drawImage(gameCanvas.stageGoldBg, 120, 120, Graphics.HCENTER|Graphics.TOP);
        gameCanvas.torchTiles.paintFrame(g, 0, 62, 120, (byte)0);
        gameCanvas.torchTiles.paintFrame(g, 0, 178, 120, (byte)0);
        // frameIndex counts up through 1 to 6 and frameDown down through 6 to 1, so the two flames
        // show frames 2 to 7 out of step.
        gameCanvas.torchTiles.paintFrame(g, 1+frameIndex, 62, 120, (byte)0);
        gameCanvas.torchTiles.paintFrame(g, 1+frameDown, 178, 120, (byte)0);
        if(actors != null) {
            int j = actors.length;
            for(int i = 0; i < j; i++)
                actors[i].drawActor(g);
        }
    }

    public final void loadLevel(GameCanvas gameCanvas, int grid[][]) {
        frameIndex = 0;
        frameDown = 7;
        frameTimer = 4000;
        // Facing per cell, 1 meaning right; it covers 3 rows of 5 columns, so grid must fit within
        // that for these lookups.
        int direction[][] = {
            {
                0, 0, 1, 0, 0
            }, {
                0, 1, 0, 1, 0
            }, {
                1, 0, 1, 0, 1
            }
        };

        tileGrid = new int[grid.length][grid[0].length];
        int numActors = 0;
        // Counts cells above 0 as actors; the second pass then sets every cell below 1 to -1.
        for(int i = 0; i < grid.length; i++) {
            for(int j = 0; j < grid[0].length; j++)
                if(grid[i][j] == 0) {
                    tileGrid[i][j] = -1;
                } else if(grid[i][j] >= 0) {
                	numActors++;
                }
        }

        if(numActors <= 0)
            return;
        int actorInit[][] = new int[numActors][4];
        int index = 0;
        // Centres the lattice on x 120: 5 columns give basex 70 + (100 - 72) / 2 = 84, so columns
        // run 84 to 156. With 3 rows basey is 142 + 21 / 2 - 15 = 137, giving rows at 137, 167 and
        // 197.
        int basex = 70 + (100 - (grid[0].length-1)*18) / 2;
        int basey = 142 + (81 - (grid.length-1)*30) / 2;
        basey -= 15;
        int y = basey;
        int x = basex;
        for(int i = 0; i < grid.length; i++) {
            x = basex;
            for(int j = 0; j < grid[0].length; j++) {
                if(grid[i][j] >= 1) {
                    if(index < actorInit.length) {
                        // tileGrid maps each actor cell to its index in actors.
                        tileGrid[i][j] = index;
                        actorInit[index][0] = x;
                        actorInit[index][1] = y;
                        actorInit[index][2] = direction[i][j];
                        actorInit[index][3] = grid[i][j];
                        index++;
                    }
                } else {
                    tileGrid[i][j] = -1;
                }

                x += 18;
            }
            
            y += 30;
        }

        actors = new Actor[actorInit.length];
        for(int i = 0; i < actorInit.length; i++) {
            actors[i] = new PlayerActor();
            boolean facingRight = actorInit[i][2] == 1;
            actors[i].setup(gameCanvas, actorInit[i][0], actorInit[i][1], facingRight,
                    actorInit[i][3]);
        }

        System.gc();
    }

    public final void onIdle(int timePassed) {
    }

    public final void update(int timePassed) {
        frameTimer -= timePassed;
        if(frameTimer <= 0) {
            frameIndex++;
            frameDown--;
            if(frameIndex > 6)
                frameIndex = 1;
            if(frameDown <= 0)
                frameDown = 6;
        }

        // Only modes with bit 1, the swing and thrust modes 3 and 5, are stepped here.
        int j = actors.length;
        for(int i = 0; i < j; i++)
            if((actors[i].mode & 1) == 1)
                actors[i].update(timePassed);

        if(frameTimer <= 0)
            frameTimer = 4000;
    }
}
