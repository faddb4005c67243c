/**
 * Runnable that loads one resource path through AppHelper and discards any exception the load
 * throws.
 */
final class ResourceLoader implements Runnable{
   private final String resourcePath;
   
   ResourceLoader(String resourcePath) {
      this.resourcePath = resourcePath;
   }
   
   public final void run() {
      try {
         AppHelper.loadResource(resourcePath);
      }
      catch (Exception exception) {}
   }
}
