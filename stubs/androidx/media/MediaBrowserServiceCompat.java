package androidx.media;

import android.app.Service;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for androidx.media's MediaBrowserServiceCompat (not served by Maven Central): a service
 * whose binder is that of a platform android.service.media.MediaBrowserService held inside it. The
 * platform service asks this one for the root and the children, and the items sent through
 * {@link Result} reach the connected platform browser.
 */
public abstract class MediaBrowserServiceCompat extends Service
{
  private PlatformService platformService;
  private MediaSessionCompat.Token sessionToken;

  public abstract BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints);

  public abstract void onLoadChildren(String parentId, Result<List<MediaItem>> result);

  @Override
  public void onCreate()
  {
    super.onCreate();
    platformService = new PlatformService();
    platformService.onCreate();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return platformService.onBind(intent);
  }

  public void setSessionToken(MediaSessionCompat.Token token)
  {
    platformService.setSessionToken(token == null ? null : token.getToken());
    sessionToken = token;
  }

  public MediaSessionCompat.Token getSessionToken()
  {
    return sessionToken;
  }

  /** The root a client browses from. */
  public static final class BrowserRoot
  {
    private final String rootId;
    private final Bundle extras;

    public BrowserRoot(String rootId, Bundle extras)
    {
      this.rootId = rootId;
      this.extras = extras;
    }
  }

  /** The answer to a load, sent now or, after {@link #detach()}, later from any thread. */
  public static class Result<T>
  {
    private final MediaBrowserService.Result<List<MediaBrowser.MediaItem>> target;

    Result(MediaBrowserService.Result<List<MediaBrowser.MediaItem>> target)
    {
      this.target = target;
    }

    public void detach()
    {
      target.detach();
    }

    public void sendResult(T result)
    {
      List<MediaBrowser.MediaItem> items = null;
      if (result != null)
      {
        items = new ArrayList<>();
        for (Object item : (List<?>) result)
          items.add(((MediaItem) item).getMediaItem());
      }
      target.sendResult(items);
    }
  }

  private final class PlatformService extends MediaBrowserService
  {
    PlatformService()
    {
      attachBaseContext(MediaBrowserServiceCompat.this);
    }

    @Override
    public MediaBrowserService.BrowserRoot onGetRoot(String clientPackageName, int clientUid,
        Bundle rootHints)
    {
      MediaBrowserServiceCompat.BrowserRoot root =
          MediaBrowserServiceCompat.this.onGetRoot(clientPackageName, clientUid, rootHints);
      return root == null ? null : new MediaBrowserService.BrowserRoot(root.rootId, root.extras);
    }

    @Override
    public void onLoadChildren(String parentId,
        MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result)
    {
      MediaBrowserServiceCompat.this.onLoadChildren(parentId,
          new MediaBrowserServiceCompat.Result<>(result));
    }
  }
}
