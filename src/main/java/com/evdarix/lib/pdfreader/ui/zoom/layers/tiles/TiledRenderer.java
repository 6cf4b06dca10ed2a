/*
 * Draws sharp tiles over a zoomed image as a layer of RenderImageView. On each draw it reads the
 * view's fit from the attacher, picks a level from the zoom, and maps the view back through the
 * inverted draw matrix to find what is seen. It then drops tiles out of sight and creates and
 * loads the missing ones through the subclass hooks. A change of fit or of level recycles every
 * tile, so the list only ever holds tiles of currentLevel. onTileLoaded redraws the view once a
 * subclass has filled a tile.
 */
package com.evdarix.lib.pdfreader.ui.zoom.layers.tiles;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdarix.lib.pdfreader.threading.Action;
import com.evdarix.lib.pdfreader.ui.zoom.view.RenderImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Layer that covers the zoomed image with tiles rendered at the zoom's resolution. Tiles are laid
 * out in unzoomed view coordinates over the fitted image; a tile of level n holds tileSize pixels
 * for tileSize / n view pixels, so it is sharp up to zoom n. Only tiles seen in the view are kept.
 */
public abstract class TiledRenderer implements RenderImageView.Layer, Action {

    /**
     * Edge of a tile bitmap in pixels.
     */
    public static int tileSize = 256;

    public final int minLevel;
    public final int maxLevel;
    public boolean visible;

    @Nullable
    public RenderImageView view;

    /**
     * View size, fitted image left and top margins, and fitted image size minus view size, as
     * the attacher gives them.
     */
    public float viewWidth, viewHeight, extraWidth, extraHeight, offsetX, offsetY;

    /**
     * Tiles of the current level.
     */
    @NonNull
    public final List<Tile> tiles = new ArrayList<>();
    /**
     * -1 means no level is laid out yet, so the next draw always differs from it.
     */
    public int currentLevel = -1;

    @NonNull
    public final RectF visibleRect = new RectF();
    @NonNull
    public final Matrix inverse = new Matrix();

    /**
     * @param visible Whether tiles load at once; a page view out of sight passes false.
     */
    public TiledRenderer(int minLevel, int maxLevel, boolean visible) {
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.visible = visible;
    }

    /**
     * Zoom reached with the given number of levels.
     */
    public static float getMaxScale(int levels) {
        // Level n is drawn for zoom n, so for example 3 levels reach zoom 3.
        return levels;
    }

    /**
     * Zoom a tile of this level is rendered for.
     */
    public float scaleForLevel(int level) {
        return level;
    }

    public void attachZoomView(@NonNull RenderImageView view) {
        this.view = view;
    }

    /**
     * Width in unzoomed view pixels of the first page of the image; tiles do not cross its
     * right edge.
     */
    public float getScale() {
        // The result equals the fitted image width. For example, a 500 wide fit in a 1000 wide
        // view gives 1000 + (-500) = 500.
        return viewWidth + extraWidth;
    }

    public abstract void loadTile(@NonNull Tile tile);

    public abstract void recycleTile(@NonNull Tile tile);

    @NonNull
    public abstract Tile createTile();

    public void onTileLoaded(@NonNull Tile tile) {
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * Turning visible back on does not load tiles itself; the invalidate makes the next draw lay
     * them out again.
     */
    public void setVisible(boolean visible) {
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        if (!visible) {
            recycleTiles();
        } else if (view != null) {
            view.invalidate();
        }
    }

    @Override
    public void execute() {
        // As an Action it hides the layer and frees every tile; only setVisible(true) lets draw
        // produce tiles again.
        visible = false;
        recycleTiles();
    }

    public void recycleTiles() {
        for (Tile tile : tiles) {
            // The flag is cleared before recycleTile runs, so the subclass already sees the tile
            // as gone.
            tile.visible = false;
            recycleTile(tile);
        }
        tiles.clear();
        currentLevel = -1;
    }

    @Override
    public void draw(@NonNull RenderImageView view, @NonNull Canvas canvas) {
        // Nothing is laid out until the view has a drawable and a positive size, which also keeps
        // the offsets below meaningful.
        if (!visible || view.getDrawable() == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return;
        }
        RenderImageView.Attacher attacher = view.getAttacher();
        float width = view.getWidth(), height = view.getHeight();
        float left = attacher.getLeftOffset(), top = attacher.getTopOffset();
        float right = attacher.getRightOffset(), bottom = attacher.getBottomOffset();
        // A new size or a new fit lays the tiles out again.
        if (width != viewWidth || height != viewHeight || left != offsetX || top != offsetY
                || right != extraWidth || bottom != extraHeight) {
            recycleTiles();
            viewWidth = width;
            viewHeight = height;
            offsetX = left;
            offsetY = top;
            extraWidth = right;
            extraHeight = bottom;
        }

        Matrix zoom = attacher.getDrawMatrix();
        // For example, with levels 1 to 4 a zoom of 2.3 picks level 3 and a zoom of 1.005 picks
        // level 1.
        int level = levelForZoom(attacher.getScale());
        if (level != currentLevel) {
            recycleTiles();
            currentLevel = level;
        }

        // The part of the unzoomed view seen through the zoom.
        visibleRect.set(0, 0, width, height);
        // With zoom 2 about the origin in a 1000 by 800 view, the inverse maps the view to
        // 0,0,500,400 in unzoomed coordinates.
        zoom.invert(inverse);
        inverse.mapRect(visibleRect);

        updateTiles(level);

        canvas.save();
        // Tile bounds are in unzoomed view coordinates, so the draw matrix carries them onto the
        // screen.
        canvas.concat(zoom);
        for (Tile tile : tiles) {
            // Tiles still loading or without a bitmap are skipped; the image drawn beneath shows
            // through until onTileLoaded redraws.
            if (tile.drawable == null || tile.loading) {
                continue;
            }
            // The bitmap covers tileSize / scale view pixels; the part past the tile is clipped.
            float edge = tileSize / scaleForLevel(tile.level);
            canvas.save();
            canvas.clipRect(tile.bounds);
            tile.drawable.setBounds(Math.round(tile.bounds.left), Math.round(tile.bounds.top),
                    Math.round(tile.bounds.left + edge), Math.round(tile.bounds.top + edge));
            tile.drawable.draw(canvas);
            canvas.restore();
        }
        canvas.restore();
    }

    public int levelForZoom(float zoom) {
        // This returns the first level whose zoom reaches the requested one. The 0.01 slack keeps
        // a zoom just over a level from jumping up, and zooms beyond every level get maxLevel.
        for (int level = minLevel; level < maxLevel; level++) {
            if (scaleForLevel(level) >= zoom - 0.01f) {
                return level;
            }
        }
        return maxLevel;
    }

    /**
     * Drops tiles out of sight and adds and loads the missing ones over the visible image.
     */
    public void updateTiles(int level) {
        // The loop walks backwards so removing by index does not skip the next tile.
        for (int i = tiles.size() - 1; i >= 0; i--) {
            Tile tile = tiles.get(i);
            if (!RectF.intersects(tile.bounds, visibleRect)) {
                tile.visible = false;
                recycleTile(tile);
                tiles.remove(i);
            }
        }

        float edge = tileSize / scaleForLevel(level);
        // offsetX plus the fitted width gives the image's right edge. A 500 wide fit at left 250
        // in a 1000 wide view gives 250 + 1000 - 500 = 750.
        float imageRight = offsetX + viewWidth + extraWidth;
        float imageBottom = offsetY + viewHeight + extraHeight;
        // Rows are split at the seam into two runs; addRow returns at once for a run with no
        // width.
        float seam = Math.min(imageRight, offsetX + getScale());
        // Rows start on the grid anchored at offsetY. With offsetY 100, edge 128 and visible top
        // 350, this gives 100 + 1 * 128 = 228. A visible top above the image is clamped to
        // offsetY.
        float top = Math.max(offsetY, offsetY + (float) Math.floor((visibleRect.top - offsetY) / edge) * edge);
        for (float y = top; y < Math.min(imageBottom, visibleRect.bottom); y += edge) {
            addRow(level, y, Math.min(y + edge, imageBottom), offsetX, seam, edge);
            addRow(level, y, Math.min(y + edge, imageBottom), seam, imageRight, edge);
        }
    }

    public void addRow(int level, float top, float bottom, float start, float end, float edge) {
        if (end <= start) {
            return;
        }
        // Columns snap to the grid anchored at start, the same way as rows, so tiles line up from
        // draw to draw and findTile can match them.
        float left = Math.max(start, start + (float) Math.floor((visibleRect.left - start) / edge) * edge);
        for (float x = left; x < Math.min(end, visibleRect.right); x += edge) {
            // The last tile in a run is cut at end, so no tile reaches past the image or the seam.
            RectF bounds = new RectF(x, top, Math.min(x + edge, end), bottom);
            if (findTile(bounds) != null) {
                continue;
            }
            Tile tile = createTile();
            tile.level = level;
            tile.bounds = bounds;
            tile.visible = true;
            tiles.add(tile);
            // The tile is in the list before loadTile is called, so a later draw will not create
            // it again while it loads.
            loadTile(tile);
        }
    }

    @Nullable
    public Tile findTile(@NonNull RectF bounds) {
        for (Tile tile : tiles) {
            // Only the origin is compared, within half a pixel. This is enough because every tile
            // in the list shares one level and one grid.
            if (Math.abs(tile.bounds.left - bounds.left) < 0.5f && Math.abs(tile.bounds.top - bounds.top) < 0.5f) {
                return tile;
            }
        }
        return null;
    }

    /**
     * One square of the image at one level.
     */
    public static class Tile {
        public boolean loading;
        public boolean visible;
        @Nullable
        public Drawable drawable;
        public int level;
        @NonNull
        public RectF bounds = new RectF();
    }
}
