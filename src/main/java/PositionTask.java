/**
 * Runnable that passes its stored left and top to GameScreen.applyPosition and then clears
 * GameScreen.positionPending.
 */
final class PositionTask implements Runnable{
   private final int left;
   private final int top;
   
   PositionTask(int left, int top) {
      this.left = left;
      this.top = top;
   }
   
   public final void run() {
      GameScreen.applyPosition(left, top);
      GameScreen.positionPending = false;
   }
}
