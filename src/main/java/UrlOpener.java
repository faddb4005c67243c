final class UrlOpener extends Thread
{
    UrlOpener(GameScreen gameScreen)
    {

    }

    public final void run()
    {
        try
        {
            String url;
            if(!(url = GameScreen.midlet.getAppProperty("URL-SUPPORT")).toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
            {
                url = "http://" + url;
            }

            GameScreen.midlet.platformRequest(url);
            
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }

    }
}
