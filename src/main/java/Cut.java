/**
 * Shows a cut-scene screen for a GameControl: Cut_initClass copies the controller's game, renderer
 * and AI references plus the text id, Cut_Render draws the intro image, that text and the soft
 * keys, and Cut_Update reads the debounced keys to pause or to hand control back to normal play.
 * Strings load lazily per language, and Cut_Close drops them along with the text id.
 */
public final class Cut {
    
    /*
     *  ********* GAME ******** 
     */
    
    public GameControl gamecontrol;
    public GameClass game;
    public Renderer renderer;
    public AI ai;
    public String[] cutStrings;
    
    public short cutTextId=-1;
    public int c_language=-1;
    
    public void Cut_initClass (GameControl gc,boolean isEndLevelCut,short cutText) {
        gamecontrol = gc;
        game = gc.game;
        renderer=gc.renderer;
        ai = gc.ai;
        
        cutTextId=cutText;
        // Resetting to -1 makes the next Cut_Render load the string table even if the language has
        // not changed.
        c_language = -1;
    }
    
    public boolean Cut_Render() {
        
        if (c_language != game.language) {
            c_language = game.language;
            // The file name is the language's string base name with "c" appended.
            cutStrings = GameClass.loadStrings(GameClass.languageStrings[game.language] + "c");
        }
        
        // pinta el fondo del corte
        if (game.introImage != null) {
            renderer.drawImage(game.introImage, 0, 0, 0);
        }
        
        // A text id of -1 means no text, so only the background and soft keys are drawn.
        if (cutTextId!=-1) {
            // pinta el texto
            renderer.Renderer_DrawTextMultipleVirtual(
                    cutStrings[cutTextId],
                    1,
                    16777215,
                    0,
                    CUT_SCENE_TEXT_Y,
                    0);
        }
        
        renderer.Renderer_DrawSoftKeys ( 65546 , 0);
        return true;
    }
    
    public boolean Cut_Update() {
        int actionDebounce=game.debounceKeyMap;
        
       
        // pausa el juego
        if ((actionDebounce & (GameClass.KEY_SOFT2 | GameClass.KEY_CLR)) != 0) {
            // Pausing wins over advancing when both key groups arrive in the same frame.
            gamecontrol.theApp.pauseApp();
            return true;
        }
        
        if ((actionDebounce & (GameClass.KEY_SELECT | GameClass.KEY_SOFT1)) != 0) {
            // Sets the next state rather than the current one, so the switch back to normal play
            // is left to GameControl.
            gamecontrol.nextGameControlState = GameControl.eGameControlState_Normal;
            return true;
        }
        
        return true;
    }
    
    public void Cut_Close() {
        cutStrings = null;
        cutTextId=-1;
    }
    
    public static final int CUT_SCENE_TEXT_Y=7000;
}
