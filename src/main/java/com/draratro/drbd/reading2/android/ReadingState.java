/*
 * Bundles what one open document needs for rendering: a DocumentController, a ReadingRenderer,
 * ReadingResources, the current Settings, a Handler and the Android Context. The constructor
 * writes page type, display metrics and screen layout into the static RendererConfig, creates the
 * renderer and registers a surface listener that reloads resources from the settings each time a
 * surface is created. Callers then run initialize, which swaps in type-specific Settings, and
 * after that initializeSettings, which wires setting changes to the controller and the resources.
 * detach drops only the context and detaches settings and renderer so the object can be reattached
 * later, while destroy closes the document and shuts the renderer down.
 */
package com.draratro.drbd.reading2.android;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.draratro.drbd.reading2.android.document.DocumentController;
import com.draratro.drbd.reading2.android.interfaces.IPersistentReadingViewState;
import com.draratro.drbd.reading2.android.interfaces.IRenderSurfaceListener;
import com.draratro.drbd.reading2.android.interfaces.IRendererRequestListener;
import com.draratro.drbd.reading2.android.model.PageThemeModel;
import com.draratro.drbd.reading2.android.model.TextureResource;
import com.draratro.drbd.reading2.android.settings.Setting;
import com.draratro.drbd.reading2.android.settings.SettingListener;
import com.draratro.drbd.reading2.android.settings.Settings;
import com.draratro.drbd.reading2.android.settings.SettingsFactory;
import com.draratro.drbd.reading2.android.utils.RenderUtils;

/**
 * Handles reading state and encapsulates the scene for the renderer
 */
public class ReadingState implements IPersistentReadingViewState
{
    @SuppressWarnings("unused")
    private static final String TAG = ReadingState.class.getName();
    
    /**
     * Handle listening on the surface creation. Takes care about resource initializations.
     */
    private final IRenderSurfaceListener surfaceListener = new IRenderSurfaceListener()
    {
        // A size change triggers no resource reload here.
        @Override
        public void onSurfaceChanged(int width, int height)
        {
        }

        @Override
        public void onSurfaceCreated()
        {
            // The context is null between detach() and the next setContext(), so resource loading
            // is skipped in that window; settings is checked because the field is public and can
            // be reassigned.
            if (settings != null && context != null)
            {
                resources.loadGlyphAtlas();
                // The page theme value must be a PageThemeModel and the other setting values
                // Integer resource ids, or a ClassCastException is thrown here. No listener in
                // initializeSettings watches the page theme, so the bookmark corners are only
                // refreshed by this method.
                resources.setBookmarkLeftCorner(((PageThemeModel) settings.getPageThemeSetting().getValue()).getBookmarkCornerLeftResourceId(), context);
                resources.setBookmarkRightCorner(((PageThemeModel) settings.getPageThemeSetting().getValue()).getBookmarkCornerRightResourceId(), context);
                // The listeners in initializeSettings apply these seven values again whenever one
                // of them changes; here all of them are reloaded on every surface creation.
                resources.setSelectionStartHandleHorizontal((Integer) settings.getSelectionStartHandleHorizontalResourceId().getValue(), context);
                resources.setSelectionEndHandleHorizontal((Integer) settings.getSelectionEndHandleHorizontalResourceId().getValue(), context);
                resources.setSelectionStartHandleVertical((Integer) settings.getSelectionStartHandleVerticalResourceId().getValue(), context);
                resources.setSelectionEndHandleVertical((Integer) settings.getSelectionEndHandleVerticalResourceId().getValue(), context);
                resources.setSelectionMagnifierHorizontal((Integer) settings.getSelectionMagnifierHorizontal().getValue(), context);
                resources.setSelectionMagnifierVertical((Integer) settings.getSelectionMagnifierVertical().getValue(), context);
                resources.setOrientationHint((Integer) settings.getOrientationHintResourceId().getValue(), context);
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * running the constructor, which must therefore have one; it is handed to the renderer
     * together with the surface listener.
     */
    private final Handler handler;
    /**
     * Public and final: ReadingView reads it directly, and the same controller lives as long as
     * this state, across detach and reattach.
     */
    public final DocumentController documentController;
    /**
     * Fixed at construction; no setter exists.
     */
    private ReadingEnums.DocumentConfiguration documentConfiguration;
    /**
     * Set by initialize from its realDocumentType argument, so it is null and the version 0 until
     * then.
     */
    private ReadingEnums.DocumentType documentType;
    private int documentTypeVersion;
    

    /**
     * OpenGL ES renderer
     */
    public final ReadingRenderer renderer;

    /**
     * Resources managed by the reading state
     */
    public final ReadingResources resources;

    /**
     * Current settings of the reading state
     */
    public Settings settings;
    
    /**
     * The android application context used in the scene
     */
    Context context;

    /**
     * The page type goes into RendererConfig before anything else is built, and setContext runs
     * before the screen size is read. For a config other than Text or Graphic, including null, the
     * static page type keeps whatever an earlier ReadingState or the RendererConfig default (Text)
     * left there.
     */
    public ReadingState(Context context, ReadingEnums.DocumentConfiguration config)
    {
        // the page texture type follows the document configuration
        if (config == ReadingEnums.DocumentConfiguration.Text)
        {
            RendererConfig.setPageType(TextureResource.TextureType.Text);
        }
        else if (config == ReadingEnums.DocumentConfiguration.Graphic)
        {
            RendererConfig.setPageType(TextureResource.TextureType.Graphic);
        }

        handler = new Handler();

        documentConfiguration = config;
        documentController = new DocumentController();
        renderer = new ReadingRenderer();

        // setContext dereferences the context, so a null context fails here with a
        // NullPointerException.
        setContext(context);

        Point screenPoint = new Point();
        RenderUtils.getScreenSize(context, screenPoint);

        // The renderer receives the full screen size in pixels as filled in by RenderUtils, not
        // the size of the view.
        renderer.setScreenRect(screenPoint.x, screenPoint.y);
        renderer.registerSurfaceListener(surfaceListener, handler);

        // A plain placeholder: initialize replaces it with Settings built for the document type,
        // so listeners must not be registered on this object.
        settings = new Settings();
        resources = new ReadingResources();
    }

    /**
     * Closes the document and shuts the renderer down
     */
    @Override
    public void destroy()
    {
        // Unlike detach, this ends both the document and the renderer; context and settings are
        // left as they are.
        documentController.close();
        renderer.shutdown();
    }

    /**
     * Leaves the context to be gc-ed
     */
    @Override
    public void detach()
    {
        // Only settings, renderer and context are released; the controller, resources and the
        // renderer object itself stay, so a view can reattach this state through setContext
        // without reopening the document.
        settings.detach();
        renderer.detach();

        context = null;
    }

    /**
     * Context used by the reading state
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * Document configuration given at construction
     */
    public ReadingEnums.DocumentConfiguration getDocumentConfiguration()
    {
        return documentConfiguration;
    }

    /**
     * The document type on which the state of the reading scene was built
     */
    public ReadingEnums.DocumentType getDocumentType()
    {
        return documentType;
    }

    /**
     * The version of the document type initialized
     */
    public int getDocumentTypeVersion()
    {
        return documentTypeVersion;
    }

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Stores the document type and version and creates the matching settings
     */
    public void initialize(ReadingEnums.DocumentType documentType, ReadingEnums.DocumentType realDocumentType, int version)
    {
        // The stored type is realDocumentType; the documentType argument is not stored.
        this.documentType = realDocumentType;
        this.documentTypeVersion = version;

        // Replaces settings wholesale, so listeners added by an earlier initializeSettings stay on
        // the old object; initializeSettings has to run after this, as ReadingView.initialize
        // does.
        settings = SettingsFactory.createSettings(realDocumentType);
    }

    /**
     * Wires eight settings to what they affect: page shift to the controller, and the seven
     * handle, magnifier and orientation hint resource ids to resources. Every call registers a new
     * set of listener objects on the current settings, and ReadingView calls it on each attach.
     */
    public void initializeSettings()
    {
        settings.getPageShiftSetting().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                // The value must be a PageShiftEnum; notForUser is ignored, so programmatic and
                // user changes are applied alike.
                documentController.setPageShift((ReadingEnums.PageShiftEnum) setting.getValue());
            }
        });
        
        settings.getSelectionStartHandleHorizontalResourceId().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                // The context field is read when the listener fires, so after detach() resources
                // receive null, and after a reattach they receive the new context.
                Integer value = (Integer) setting.getValue();
                resources.setSelectionStartHandleHorizontal(value, context);
            }
        });
        settings.getSelectionEndHandleHorizontalResourceId().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                Integer value = (Integer) setting.getValue();
                resources.setSelectionEndHandleHorizontal(value, context);
            }
        });
        settings.getSelectionStartHandleVerticalResourceId().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                Integer value = (Integer) setting.getValue();
                resources.setSelectionStartHandleVertical(value, context);
            }
        });
        settings.getSelectionEndHandleVerticalResourceId().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                Integer value = (Integer) setting.getValue();
                resources.setSelectionEndHandleVertical(value, context);
            }
        });
        settings.getSelectionMagnifierHorizontal().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                Integer value = (Integer) setting.getValue();
                resources.setSelectionMagnifierHorizontal(value, context);
            }
        });
        settings.getSelectionMagnifierVertical().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                Integer value = (Integer) setting.getValue();
                resources.setSelectionMagnifierVertical(value, context);
            }
        });
        settings.getOrientationHintResourceId().registerListener(new SettingListener()
        {
            @Override
            public void onValueChanged(Setting setting, boolean notForUser)
            {
                Integer value = (Integer) setting.getValue();
                resources.setOrientationHint(value, context);
            }
        });
    }

    /**
     * Called on reading view on pause
     */
    public void pause()
    {
        // Only the renderer is paused; document and resources stay as they are.
        renderer.pause();
    }

    /**
     * Called on reading view on resume
     */
    public void resume()
    {
        renderer.resume();
    }

    /**
     * Sets the new context to be used by the renderer
     */
    public void setContext(Context context)
    {
        this.context = context;

        // Display metrics and screen layout come from this context's default display and resource
        // configuration.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // RendererConfig is static, so these values are shared by every ReadingState and the last
        // setContext call wins.
        RendererConfig.setDisplayMetrics(displayMetrics);
        RendererConfig.setScreenLayout(context.getResources().getConfiguration().screenLayout);
    }

    /**
     * Passing null, as ReadingView.detach does, stops renderer requests from reaching any view.
     */
    public void setRenderRequestListener(IRendererRequestListener listener)
    {
        renderer.setRendererRequestListener(listener);
    }
}
