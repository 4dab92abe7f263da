import org.junit.Test;
import javax.microedition.lcdui.Canvas;

public class ExploreTest {
    static void st(String w) {
        Enemy c = GameLevel.controlled;
        System.err.println(w+" gs="+GameScreen.gameState+" menu="+GameScreen.menuScene.state+"/"+GameScreen.menuScene.nextState+" stage="+GameLevel.stage+" pos="+c.posX+","+c.posY+" st="+c.state+" face="+c.facing+" hp="+c.hitPoints+" slot="+c.slot+" kind="+c.effect.kind+" tgt="+c.effect.target+" scroll="+GameLevel.scrollX+","+GameLevel.scrollY+" alert="+GameLevel.alertLevel+"/"+GameLevel.alertTimer+" prog="+GameLevel.progressValue+"/"+GameLevel.goalTarget+" gp="+GameLevel.goalProgress+" ready="+GameLevel.actionReady+" followers="+GameLevel.enemyCount+" hits="+GameLevel.hitCounts[0]+","+GameLevel.hitCounts[1]);
    }
    static Enemy bring(int type, int dx, int dy) {
        for (int j=0;j<GameLevel.cells.length;j++) for (int i=0;i<GameLevel.cells[j].objects.size();i++) {
            Object o=GameLevel.cells[j].objects.elementAt(i);
            if (o instanceof Enemy && ((Enemy)o).type==type && o!=GameLevel.hero && ((Enemy)o).state<8) {
                Enemy e=(Enemy)o; GameLevel.cells[j].remove(e);
                e.posX=GameLevel.hero.posX+dx; e.posY=GameLevel.hero.posY+dy; e.setState(0);
                GameLevel.cellAt(e).insert(e); return e;
            }
        }
        return null;
    }
    static void vs(String w) {
        Rider v = GameLevel.vehicle;
        System.err.println(w+" gs="+GameScreen.gameState+" menu="+GameScreen.menuScene.state+" v="+v.posX+","+v.posY+" st="+v.state+" hp="+v.hitPoints+" shield="+Rider.shield+" pet="+v.pet.posX+","+v.pet.posY+" slot="+v.slot+" tgt="+v.effect.target+" scrollY="+GameLevel.scrollY+" alert="+GameLevel.alertLevel+" prog="+GameLevel.progressValue+"/"+GameLevel.goalTarget+" gp="+GameLevel.goalProgress+" gems="+GameLevel.gemCount+" boost="+GameLevel.boostSpeed);
    }
    @Test
    public void explore() {
        Stage.load(2);
        vs("loaded");
        Stage.frames(10);
        vs("10");
        Stage.hold(Stage.screen.upKey, 5);
        vs("petup");
        Stage.hold(Stage.screen.rightKey, 1);
        vs("petright");
        Stage.hold(Stage.BOOST, 10);
        vs("boost");
        Stage.frames(5);
        vs("after boost");
        for (int k=0;k<40;k++) {
            Stage.press(Stage.FIRE);
            Stage.frames(5);
            if (k%5==0) vs("fire"+k);
        }
        for (int k=0;k<200 && GameScreen.gameState==1;k++) { Stage.frames(10); if (k%5==0) vs("run"+k); }
        System.err.println("end gs="+GameScreen.gameState+" menu="+GameScreen.menuScene.state+"/"+GameScreen.menuScene.nextState);
    }
}
