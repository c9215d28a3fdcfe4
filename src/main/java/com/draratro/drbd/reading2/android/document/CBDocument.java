/*
 * Presents a comic-book archive, read through CBZFile, as a fixed-layout IDocument whose pages are
 * whole images. open loads the archive, builds one table-of-contents entry per page, and captures
 * the viewport. The populate methods then map page models to 1-based archive page numbers using
 * jump offsets, and renderPage decodes a page image into a RenderBuffer for GL upload. Each
 * location is a CBLocation tied to one page. Text, search and selection calls return null, empty
 * or false, and the styling setters do nothing. Page lookups and rendering use the archive without
 * a null check, so they need a successful open and cannot be used after close.
 */
package com.draratro.drbd.reading2.android.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.draratro.drbd.reading2.android.ReaderErrors;
import com.draratro.drbd.reading2.android.ReadingEnums;
import com.draratro.drbd.reading2.android.document.cb.CBLocation;
import com.draratro.drbd.reading2.android.document.cb.CBPage;
import com.draratro.drbd.reading2.android.document.cb.CBZFile;
import com.draratro.drbd.reading2.android.graphics.Color;
import com.draratro.drbd.reading2.android.graphics.RenderBuffer;
import com.draratro.drbd.reading2.android.interfaces.IDocument;
import com.draratro.drbd.reading2.android.interfaces.ILocationModel;
import com.draratro.drbd.reading2.android.interfaces.IPageGroupModel;
import com.draratro.drbd.reading2.android.interfaces.IPageLayoutModel;
import com.draratro.drbd.reading2.android.interfaces.IPageModel;
import com.draratro.drbd.reading2.android.model.PageGroupModel;
import com.draratro.drbd.reading2.android.model.PageLayoutModel;
import com.draratro.drbd.reading2.android.model.PageModel;
import com.draratro.drbd.reading2.android.model.SearchResultModel;
import com.draratro.drbd.reading2.android.model.TocItem;
import com.draratro.drbd.reading2.android.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A CBZ IDocument implementation.
 */
public class CBDocument
  implements IDocument
{
  private static final String TAG = CBDocument.class.getSimpleName();

  /**
   * Filled by CBZFile.getViewport during a successful open; until then it stays 0 by 0.
   */
  private final Point viewport = new Point();
  private CBZFile file;
  /**
   * Raw list of TocItem entries in page order. getTableOfContents returns this same list object,
   * and each successful open clears it and fills it again.
   */
  private final List tableOfContents = new ArrayList();

  private ReadingEnums.DocumentType primaryType;
  private ReadingEnums.DocumentType secondaryType;

  private IPageLayoutModel layout;

  public CBDocument(ReadingEnums.DocumentType primaryType, ReadingEnums.DocumentType secondaryType)
  {
    this.secondaryType = secondaryType;
    this.primaryType = primaryType;
  }

  /**
   * Fills the model for archive page pageNumber and returns true. When the archive has no such
   * page, the model is marked hidden and false is returned. The first and last flags come from the
   * page's own number, so in a 10-page archive page 1 can only go next and page 10 can only go
   * previous.
   */
  private boolean populatePage(PageModel pageModel, int pageNumber)
  {
    boolean result = false;

    CBPage cbPage = this.file.getPage(pageNumber);

    if (cbPage == null) {

      pageModel.setHidden(true);
      Logger.e(TAG, "Unable to populate, page is not populated");

    } else {

      boolean isFirstPage = cbPage.getPageNumber() <= 1;
      boolean isLastPage = cbPage.getPageNumber() >= this.file.getPageCount();

      pageModel.setFirstPage(isFirstPage);
      pageModel.setLastPage(isLastPage);
      pageModel.setCanNext(!isLastPage);
      pageModel.setCanPrevious(!isFirstPage);

      pageModel.setPageNumber(cbPage.getPageNumber());
      pageModel.setPagesTotal((int) Math.round(getTotalPageCount()));

      // Start and end point to the same page, which is what isLocationInPage compares against.
      pageModel.setLocationStart(new CBLocation(cbPage));
      pageModel.setLocationEnd(new CBLocation(cbPage));

      // The size set here is the page image's own width and height, not the document viewport.
      pageModel.setViewportSize(cbPage.getWidth(), cbPage.getHeight());
      pageModel.setPopulated(true);

      Logger.i(TAG, "populating - " + pageModel.toString());

      result = true;
    }

    return result;
  }

  @Override
  public void cancelRender()
  {
  }

  @Override
  public void cancelSearch()
  {
  }

  @Override
  public void close()
  {
    // Clearing the field makes a second close do nothing, and getTotalPageCount then reports 0.
    if (this.file != null) {
      this.file.close();
      this.file = null;
    }
  }

  @Override
  public void destroy()
  {
    close();
  }

  @Override
  public void generateMoreViewCache()
  {
  }

  @Override
  public ReadingEnums.ContentLayoutEnum getContentLayout()
  {
    return ReadingEnums.ContentLayoutEnum.Fixed;
  }

  @Override
  public ReadingEnums.ContentOrientationEnum getContentOrientation()
  {
    return ReadingEnums.ContentOrientationEnum.None;
  }

  @Override
  public ReadingEnums.ContentSpreadEnum getContentSpread()
  {
    return ReadingEnums.ContentSpreadEnum.Auto;
  }

  @Override
  public ILocationModel getLocationFromIntrinsicPage(int pageNumber)
  {
    CBPage cbPage = this.file.getPage(pageNumber);

    return cbPage == null ? null : new CBLocation(cbPage);
  }

  @Override
  public ILocationModel getLocationFromPagePosition(double pagePositionOnScreen)
  {
    // The int cast drops the fraction, so position 3.7 maps to page 3.
    return getLocationFromIntrinsicPage((int) pagePositionOnScreen);
  }

  @Override
  public ILocationModel getLocationFromSerialized(byte[] serialized)
  {
    CBLocation cbLocation;

    // A null serialization selects the first page.
    if (serialized == null) {
      cbLocation = new CBLocation( this.file.getPage(1) );
    } else {
      // The serialized form is the page's file name, decoded with the platform default charset and
      // looked up by name; a name that does not match a page gives null.
      String fileName = new String(serialized);
      CBPage page = this.file.getPage(fileName);
      cbLocation = page == null ? null : new CBLocation(page);
    }

    return cbLocation;
  }

  @Override
  public float getMaxZoom()
  {
    return 4;
  }

  @Override
  public ReadingEnums.PageFlowEnum getPageFlow()
  {
    return ReadingEnums.PageFlowEnum.Auto;
  }

  @Override
  public List getTableOfContents()
  {
    return this.tableOfContents;
  }

  @Override
  public String getText(ILocationModel startLocation, boolean searchWholeScreen, ReadingEnums.TextType textType, int maxCountBeforeLocation, int maxCountAfterLocation)
  {
    return null;
  }

  @Override
  public List getTextAreas(PageModel pageModel, ILocationModel startLocation, ILocationModel endLocation)
  {
    return new ArrayList();
  }

  @Override
  public double getTotalPageCount()
  {
    return this.file == null ? 0.0 : this.file.getPageCount();
  }

  @Override
  public int getViewportHeight()
  {
    return viewport.y;
  }

  @Override
  public int getViewportWidth()
  {
    return viewport.x;
  }

  @Override
  public boolean hasLeftRightPages()
  {
    return true;
  }

  @Override
  public boolean isLocationInPage(PageModel pageModel, ILocationModel location)
  {
    // True only when the page's start location equals the given one; a model without a start
    // location never matches.
    return pageModel.getLocationStart() != null ? pageModel.getLocationStart().equals(location) : false;
  }

  @Override
  public boolean needsToGenerateViewCache()
  {
    return false;
  }

  @Override
  public ReaderErrors.DocumentOpenErrors open(String fileName, IPageLayoutModel pageLayout, Map parameters)
  {
    ReaderErrors.DocumentOpenErrors result;

    // The layout is checked before the file name, so passing null for both reports InvalidLayout.
    if (pageLayout == null) {

      result = ReaderErrors.DocumentOpenErrors.InvalidLayout;

    } else if (fileName == null) {

      result = ReaderErrors.DocumentOpenErrors.NoFilePathSpecified;

    } else {

      this.file = new CBZFile();

      // Any failure of the archive to open is reported as Unknown.
      if (!this.file.open(fileName)) {

        result = ReaderErrors.DocumentOpenErrors.Unknown;

      } else {

        // The list is cleared first so a reopen does not add a second set of entries. Each entry
        // is named after the page's image file and points at that page.
        this.tableOfContents.clear();
        int pageCount=this.file.getPageCount();
        for (int i=1; i <= pageCount; ++i) {
          CBPage cbPage = this.file.getPage(i);
          TocItem tocItem = new TocItem();
          tocItem.setName(cbPage.getFileName());
          tocItem.setLocation(new CBLocation(cbPage));

          this.tableOfContents.add(tocItem);
        }

        // The viewport and layout are set only when the open succeeds; the layout is stored as a
        // new PageLayoutModel built from the argument.
        this.file.getViewport(this.viewport);
        this.layout = new PageLayoutModel(pageLayout);

        result = ReaderErrors.DocumentOpenErrors.None;
      }
    }

    return result;
  }

  @Override
  public boolean populatePageElementInfo(PageModel pageModel)
  {
    // Every element list on the model is replaced with a new empty list, and true is returned for
    // any page.
    pageModel.setRegions(new ArrayList());
    pageModel.setImages(new ArrayList());
    pageModel.getTextSelection().setTextAreas(new ArrayList());
    pageModel.setExternalLinks(new ArrayList());
    pageModel.setInternalLinks(new ArrayList());
    return true;
  }

  @Override
  public boolean populatePageNavigationInfo(PageGroupModel rightPageModel, ILocationModel currentLocation, int leftPageOnScreenNumber)
  {
    // Fills every page model in the group through the single-page overload, which counts from
    // currentLocation.
    for (IPageModel pageModel : (Iterable<IPageModel>) rightPageModel) {
      populatePageNavigationInfo( (PageModel) pageModel, currentLocation, leftPageOnScreenNumber );
    }
    return true;
  }

  @Override
  public boolean populatePageNavigationInfo(PageGroupModel targetPageGroup, IPageGroupModel currentPageGroup)
  {
    // When the target group's lower page has the larger jump offset, the current group's higher
    // page is the anchor; otherwise its lower page is.
    IPageModel currentPageModel = ( targetPageGroup.getLowerPage().getJumpOffset() > currentPageGroup.getLowerPage().getJumpOffset()) ?
      currentPageGroup.getHigherPage() : currentPageGroup.getLowerPage();

    boolean result;
    if (currentPageModel == null) {

      Logger.e(TAG, "Unable to populate, page is not populated");
      result = false;

    } else {

      int offset = currentPageModel.getJumpOffset();

      for (IPageModel pageModel : (Iterable<IPageModel>) targetPageGroup) {
        // Each target page number is the anchor's page number plus the difference in jump offsets.
        // For example, anchor page 7 at offset 1 and a target model at offset 3 give page 9.
        populatePage( (PageModel) pageModel, (currentPageModel.getPageNumber() + ((PageModel) pageModel).getJumpOffset()) - offset );
      }

      result = true;
    }
    return result;
  }

  public boolean populatePageNavigationInfo(PageModel pageModel, ILocationModel currentLocation, int leftPageOnScreenNumber)
  {
    // The page number is the location's page, or 1 when the location is null, plus the jump offset
    // minus leftPageOnScreenNumber. Page 5, offset 2 and left number 1 give page 6.
    return populatePage(pageModel, (currentLocation != null ? currentLocation.getIntrinsicPage() : 1) + (pageModel.getJumpOffset() - leftPageOnScreenNumber));
  }

  @Override
  public ReaderErrors.DocumentRenderErrors renderPage(PageModel page, RenderBuffer texture)
  {
    ReaderErrors.DocumentRenderErrors result;

    if (texture == null) {
      result = ReaderErrors.DocumentRenderErrors.NoBuffer;
    } else {
      CBPage cbPage = this.file.getPage(page.getPageNumber());

      if (cbPage == null) {

        Logger.e(TAG, "Unable to get page data for pageNumber:" + page.getPageNumber());

        result = ReaderErrors.DocumentRenderErrors.PluginFailed;

      } else {

        InputStream imageStream = this.file.getImage(cbPage);

        if (imageStream == null) {

          Logger.e(TAG, "Unable to get image stream for page:" + cbPage.toString());

          result = ReaderErrors.DocumentRenderErrors.PluginFailed;

        } else {

          try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of ARGB_8888's 4. The decoder treats this
            // only as a preference, so the returned config is checked below.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap buffer = BitmapFactory.decodeStream(imageStream, null, options);

            if (buffer == null) {

              Logger.e(TAG, "Unable to decode image stream for page:" + cbPage.toString());

              result = ReaderErrors.DocumentRenderErrors.PluginFailed;

            } else {

              // The GL format and type must match the bitmap's pixel layout, because the raw
              // pixels are copied straight into the buffer. Any other config leaves the buffer's
              // existing format unchanged.
              if (buffer.getConfig() == Bitmap.Config.RGB_565) {
                texture.setFormat(GLES20.GL_RGB);
                texture.setType(GLES20.GL_UNSIGNED_SHORT_5_6_5);
              } else if (buffer.getConfig() == Bitmap.Config.ARGB_8888) {
                texture.setFormat(GLES20.GL_RGBA);
                texture.setType(GLES20.GL_UNSIGNED_BYTE);
              }

              // prepare receives the bitmap's byte count; a 600 by 800 image in RGB_565 needs
              // 960000 bytes.
              if (!texture.prepare(buffer.getByteCount())) {

                Logger.e(TAG, "Unable to allocate buffer for page:" + cbPage.toString());

                result = ReaderErrors.DocumentRenderErrors.NoMemory;

              } else {

                try {
                  texture.setContentHeight(buffer.getHeight());
                  texture.setContentWidth(buffer.getWidth());
                  // The copy advances the buffer position to the end, so it is rewound to 0
                  // afterwards and readers of the buffer start at the first pixel.
                  buffer.copyPixelsToBuffer(texture.getBuffer());
                  ((Buffer) texture.getBuffer()).position(0);

                  Logger.i(TAG, "Rendered page:" + cbPage.toString());

                  result = ReaderErrors.DocumentRenderErrors.None;

                } finally {

                  // The bitmap is recycled in finally, on success or exception, because its pixels
                  // are already in the texture buffer.
                  buffer.recycle();
                }
              }
            }

          } finally {
            // The stream is closed on every path once it has been obtained, and a failure to close
            // does not change the result.
            try {
              imageStream.close();
            } catch (IOException e) {
            }

          }
        }
      }
    }

    return result;
  }

  @Override
  public ReaderErrors.DocumentRenderErrors renderPageArea(PageModel pageModel, RectF regionInPage, float scale, RenderBuffer texture)
  {
    return null;
  }

  @Override
  public SearchResultModel search(String searchText, boolean forward, ILocationModel startLocation, ReadingEnums.TextType textType, int before, int after)
  {
    return null;
  }

  @Override
  public boolean selectText(PageModel startPage, int startOffset, int endOffset, PageModel endPage, ILocationModel jumpToLocation)
  {
    return false;
  }

  public void setColors(Color background, Color text, Color links)
  {
  }

  @Override
  public boolean setLayout(IPageLayoutModel pageLayout)
  {
    // The layout is replaced with a new PageLayoutModel built from the argument, and true is
    // always returned.
    this.layout = new PageLayoutModel(pageLayout);
    return true;
  }

  public void setLineHeight(ReadingEnums.LineHeightEnum lineHeight)
  {
  }

  public void setMargins(ReadingEnums.MarginsEnum margins)
  {
  }

  @Override
  public void setPageFlow(ReadingEnums.PageFlowEnum pageFlow)
  {
  }

  @Override
  public void setParameter(String paramName, String paramValue)
  {
  }

  public void setTextAlignment(ReadingEnums.TextAlignmentEnum textAlignment)
  {
  }

  @Override
  public void updateMarkupLocation(ILocationModel pageBoundaryLocation)
  {
  }

  @Override
  public void updatePageLocation(ILocationModel pageBoundaryLocation)
  {
  }
}
