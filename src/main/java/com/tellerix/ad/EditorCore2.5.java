/*
 * Keeps an ordered list of layers, a current selection and a document size, and edits those layers
 * in place. The add methods build a layer, place it in the document, append it on top and select
 * it. Clipping links the selected layer to a visible, unclipped layer below it. Warping stores a
 * 5×5 grid of normalized control points per layer, and Catmull-Rom evaluation expands it into a
 * 17×17 vertex mesh used both for bounds and for baking into a new bitmap with drawBitmapMesh.
 * Liquify turns a drag into evenly spaced circular dabs that rewrite pixels of the selected
 * layer's bitmap. The text, warp and liquify edits bump the layer's rev counter after changing it.
 */
package com.tellerix.ad;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import java.util.ArrayList;

class EditorCore2 {
    public static class Fx { public String key; public Bitmap bmp; }

    /**
     * New layers are appended at the end, and clipSelected treats lower indices as the layers
     * beneath.
     */
    public ArrayList<Layer> layers = new ArrayList<>();
    public Layer selected = null;
    public int width = 800, height = 600;

    public void addShape(String shape, int color) {
        pushUndo();
        Layer l = new Layer();
        l.kind = 1; l.shapeType = shape; l.name = shape;
        // The shape covers the middle half of the document; for 800×600 that is x=200, y=150,
        // w=400, h=300.
        l.x = width / 4; l.y = height / 4; l.w = width / 2; l.h = height / 2;
        l.fillColor1 = color; l.hasFill = true; l.hasStroke = false;
        layers.add(l); selected = l;
    }

    public void addText(String text, int color) {
        pushUndo();
        Layer l = new Layer();
        // w and h are not set here; editTextStyle fills them in from the measured text.
        l.kind = 2; l.name = "Text"; l.text = text; l.textColor = color; l.textSize = 32;
        l.x = width / 4; l.y = height / 2; // 너비는 글자 크기에 맞춤(컨테이너 없음)
        editTextStyle(l); // w,h 자동 계산
        layers.add(l); selected = l;
    }

    public void addImage(Bitmap bmp, String name) {
        pushUndo();
        Layer l = new Layer();
        l.kind = 0; l.name = name; l.bmp = bmp; l.origBmp = bmp;
        // Fits the bitmap inside 90% of the document and never enlarges it; a 2000×1000 bitmap in
        // 800×600 gets min(720/2000, 540/1000)=0.36, so it becomes 720×360.
        float s = Math.min(1f, Math.min(width * 0.9f / bmp.getWidth(), height * 0.9f / bmp.getHeight()));
        l.w = Math.max(8, Math.round(bmp.getWidth() * s)); l.h = Math.max(8, Math.round(bmp.getHeight() * s));
        // Centres the scaled box, so the 720×360 example lands at x=40, y=120.
        l.x = (width - l.w) / 2; l.y = (height - l.h) / 2;
        layers.add(l); selected = l;
    }

    //region 클리핑 마스크
    /** 선택 레이어를 아래쪽의 가장 가까운 보이는 레이어의 알파(클리핑 베이스)로 제한. 아래에 베이스가 없으면 무시 */
    public void clipSelected() {
        if (selected == null) return;
        int i = layers.indexOf(selected);
        // An index of -1 (not in the list) or 0 (bottom layer) leaves nothing below to clip to.
        if (i <= 0) return;
        Layer base = null;
        // Walks downward and stops at the first layer that is visible and not itself clipped;
        // hidden and clipped layers in between are passed over.
        for (int j = i - 1; j >= 0; j--) { Layer b = layers.get(j); if (b.visible && b.clipBase == null) { base = b; break; } }
        if (base == null) return;
        // pushUndo is reached only once a base exists, so a call that changes nothing does not
        // reach it.
        pushUndo();
        selected.clipBase = base;
    }

    /** 선택 레이어의 클리핑 해제 */
    public void releaseClip() {
        if (selected == null || selected.clipBase == null) return;
        pushUndo();
        selected.clipBase = null;
    }
    //endregion

    /** 텍스트 레이어의 글꼴/크기/자간/행간을 지금 값으로 다시 적용해 w/h 갱신 + rev++(캐시 무효화) */
    public void editTextStyle(Layer l) {
        if (l == null || l.text == null) return;
        Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        applyTextStyle(tp, l);
        Paint.FontMetrics fm = tp.getFontMetrics();
        // Line height is the font's ascent-to-descent span plus 2 px, scaled by lineSp as a
        // percentage with a floor of 50; a 38 px span at lineSp 150 gives 60, and lineSp 20 is
        // treated as 50, giving 20.
        float lineH = (fm.descent - fm.ascent + 2f) * Math.max(50, l.lineSp) / 100f;
        // String.split drops trailing empty strings, so "a\n" counts as one line, while "" still
        // yields one empty line.
        String[] lines = l.text.split("\n");
        float maxW = 0;
        for (String L : lines) maxW = Math.max(maxW, tp.measureText(L));
        // Width is the widest line rounded up plus 4, so every text layer is at least 4×4.
        l.w = Math.max(4, (int) Math.ceil(maxW) + 4);      // 여백 4px
        l.h = Math.max(4, (int) Math.ceil(lineH * lines.length) + 4);
        l.rev++;
    }

    //region 드래그 워핑 (5×5 제어점 메시, 0..1 정규 좌표)
    public static final int WG = 5;
    /**
     * Point (i, j) sits at (i/4, j/4), stored as interleaved x,y at index (j*5+i)*2.
     */
    public static float[] warpIdentity() {
        float[] g = new float[WG * WG * 2];
        for (int j = 0; j < WG; j++) for (int i = 0; i < WG; i++) {
            g[(j * WG + i) * 2] = i / (float) (WG - 1);
            g[(j * WG + i) * 2 + 1] = j / (float) (WG - 1);
        }
        return g;
    }
    /**
     * Uniform Catmull-Rom segment between v1 and v2: t=0 returns v1 and t=1 returns v2, with v0
     * and v3 shaping the tangents.
     */
    private static float catmull(float v0, float v1, float v2, float v3, float t) {
        float t2 = t * t, t3 = t2 * t;
        return 0.5f * (2 * v1 + (-v0 + v2) * t + (2 * v0 - 5 * v1 + 4 * v2 - v3) * t2 + (-v0 + 3 * v1 - 3 * v2 + v3) * t3);
    }
    // Catmull-Rom 보간 (가장자리 인덱스는 클램프) — 그리드 위 (a,b) 위치의 워핑 결과를 out에 기록
    static void warpEval(float[] w, float a, float b, float[] out) {
        float fx = a * (WG - 1), fy = b * (WG - 1);
        // The cell index is clamped to 0..3 so that a=1 falls in the last cell with tx1=1 instead
        // of indexing past the grid.
        int ic = Math.max(0, Math.min(WG - 2, (int) Math.floor(fx)));
        int jc = Math.max(0, Math.min(WG - 2, (int) Math.floor(fy)));
        float tx1 = fx - ic, ty1 = fy - jc;
        float[] xj = new float[4], yj = new float[4];
        for (int k = 0; k < 4; k++) {
            int j = Math.max(0, Math.min(WG - 1, jc - 1 + k));
            // Neighbours outside the grid are clamped to the edge point, so border segments repeat
            // their end values.
            int i0 = Math.max(0, ic - 1), i1 = ic, i2 = ic + 1, i3 = Math.min(WG - 1, ic + 2);
            xj[k] = catmull(w[(j * WG + i0) * 2], w[(j * WG + i1) * 2], w[(j * WG + i2) * 2], w[(j * WG + i3) * 2], tx1);
            yj[k] = catmull(w[(j * WG + i0) * 2 + 1], w[(j * WG + i1) * 2 + 1], w[(j * WG + i2) * 2 + 1], w[(j * WG + i3) * 2 + 1], tx1);
        }
        // Interpolates along x in four neighbouring rows first, then blends those four results
        // along y.
        out[0] = catmull(xj[0], xj[1], xj[2], xj[3], ty1);
        out[1] = catmull(yj[0], yj[1], yj[2], yj[3], ty1);
    }
    static final int WS = 16; // 워핑 메시 해상도 — drawBitmapMesh 16×16에 맞춤
    float[] warpVerts(Layer l) {
        float[] v = new float[(WS + 1) * (WS + 1) * 2];
        float[] tmp = new float[2];
        for (int j = 0; j <= WS; j++) for (int i = 0; i <= WS; i++) {
            warpEval(l.warp, i / (float) WS, j / (float) WS, tmp);
            int k = (j * (WS + 1) + i) * 2;
            // Each normalized warp position is mapped into the layer's unrotated box, x + u*w and
            // y + v*h.
            v[k] = l.x + tmp[0] * l.w; v[k + 1] = l.y + tmp[1] * l.h;
        }
        return v;
    }
    RectF warpRect(Layer l) {
        if (l.warp == null) return new RectF(l.x, l.y, l.x + l.w, l.y + l.h);
        // The ±1e9 seeds are replaced by the first vertex, so the result is the tight box around
        // all 17×17 vertices.
        float[] v = warpVerts(l), mnx = new float[]{1e9f, 1e9f}, mxx = new float[]{-1e9f, -1e9f};
        for (int i = 0; i < v.length; i += 2) {
            mnx[0] = Math.min(mnx[0], v[i]); mxx[0] = Math.max(mxx[0], v[i]);
            mnx[1] = Math.min(mnx[1], v[i + 1]); mxx[1] = Math.max(mxx[1], v[i + 1]);
        }
        return new RectF(mnx[0], mnx[1], mxx[0], mxx[1]);
    }
    private float[] localToDoc(Layer l, float lx, float ly) {
        float cx = l.x + l.w / 2f, cy = l.y + l.h / 2f;
        float dx = lx - cx, dy = ly - cy;
        // Mirrors about the layer centre first, then rotates by rotation degrees about that
        // centre; docToLocal undoes these steps in reverse order.
        if (l.flipH) dx = -dx; if (l.flipV) dy = -dy;
        double rad = Math.toRadians(l.rotation);
        return new float[]{(float) (dx * Math.cos(rad) - dy * Math.sin(rad)) + cx,
                (float) (dx * Math.sin(rad) + dy * Math.cos(rad)) + cy};
    }
    private float[] docToLocal(Layer l, float dx, float dy) {
        float cx = l.x + l.w / 2f, cy = l.y + l.h / 2f;
        // Rotating by the negated angle before mirroring exactly inverts localToDoc, so a point
        // survives a round trip through both.
        double rad = Math.toRadians(-l.rotation);
        float ox = dx - cx, oy = dy - cy;
        float rx = (float) (ox * Math.cos(rad) - oy * Math.sin(rad));
        float ry = (float) (ox * Math.sin(rad) + oy * Math.cos(rad));
        if (l.flipH) rx = -rx; if (l.flipV) ry = -ry;
        return new float[]{rx + cx, ry + cy};
    }
    /** 워핑 제어점 idx의 현재 위치를 캔버스 도큐먼트 좌표로 (회전/뒤집기 반영) */
    public float[] warpPointDoc(Layer l, int idx) {
        return localToDoc(l, l.x + l.warp[idx * 2] * l.w, l.y + l.warp[idx * 2 + 1] * l.h);
    }
    /** 도큐먼트 좌표에서 가장 가까운 제어점 인덱스 (radius 안, 없으면 -1) */
    public int findWarpPoint(Layer l, float dx, float dy, float radius) {
        if (l == null || l.warp == null) return -1;
        // bd starts at radius, so only points within it qualify; with <=, a later index wins a
        // tie.
        int best = -1; float bd = radius;
        for (int k = 0; k < WG * WG; k++) {
            float[] pd = warpPointDoc(l, k);
            float d = (float) Math.sqrt((pd[0] - dx) * (pd[0] - dx) + (pd[1] - dy) * (pd[1] - dy));
            if (d <= bd) { bd = d; best = k; }
        }
        return best;
    }
    /** 제어점 1개를 (dx,dy) 도큐먼트 좌표로 이동. falloff>0이면 주변 제어점도 비례 이동 */
    public void moveWarpPoint(Layer l, int idx, float dx, float dy, int falloff) {
        if (l == null || l.warp == null || idx < 0) return;
        float[] ld = docToLocal(l, dx, dy);
        // Converts the target to normalized grid units, and max(1, …) guards against a zero-sized
        // layer.
        float u = (ld[0] - l.x) / Math.max(1, l.w), v = (ld[1] - l.y) / Math.max(1, l.h);
        int ci = idx % WG, cj = idx / WG;
        // The offset is measured once for the dragged point, then shared out to the other points
        // by weight.
        float ou = u - l.warp[idx * 2], ov = v - l.warp[idx * 2 + 1];
        for (int k = 0; k < WG * WG; k++) {
            // Weight falls off linearly with grid distance over falloff+1; with falloff 1, a
            // direct neighbour gets 0.5, a diagonal about 0.29 and a point two cells away 0.
            float wgt = (k == idx) ? 1f : (falloff > 0) ?
                    Math.max(0f, 1f - (float) Math.sqrt((k % WG - ci) * (k % WG - ci) + (k / WG - cj) * (k / WG - cj)) / (falloff + 1f)) : 0f;
            if (wgt <= 0f) continue;
            l.warp[k * 2] += ou * wgt;
            l.warp[k * 2 + 1] += ov * wgt;
        }
        l.rev++;
    }
    public void warpReset(Layer l) { if (l == null || l.warp == null) return; l.warp = warpIdentity(); l.rev++; }
    /**
     * 워핑 프리셋 — mode: 1 아치 2 부풀리기 3 물결 4 잔물결 5 사다리꼴 6 나선, amt 0..100
     * 자유 드래그(moveWarpPoint)와 별개로 전체 그리드를 한 번에 수학 변형
     */
    public void warpPreset(Layer l, int mode, int amt) {
        if (l == null) return;
        // Every point is recomputed from its identity position, so a preset replaces any earlier
        // drags instead of adding to them.
        if (l.warp == null) l.warp = warpIdentity();
        float a = amt / 100f;
        for (int j = 0; j < WG; j++) for (int i = 0; i < WG; i++) {
            float u = i / (float) (WG - 1), v = j / (float) (WG - 1);
            float du = u - 0.5f, dv = v - 0.5f;
            // d is the distance from the centre scaled so that a corner reaches 1.
            float d = Math.min(1f, (float) Math.sqrt(du * du + dv * dv) / 0.7071f); // 0..1 (0.7071=sqrt2/2)
            switch (mode) {
                // Raises the middle column by 0.30×a (at a=1, v at u=0.5 drops by 0.30), leaving
                // the left and right edges unchanged.
                case 1: v -= a * 0.30f * (1f - (2f * u - 1f) * (2f * u - 1f)); break;       // 아치
                // Scales points away from the centre by up to 1+0.6a near it, with the factor
                // shrinking to 1 at the corners.
                case 2: { float s = 1f + a * 0.6f * (1f - d); u = 0.5f + du * s; v = 0.5f + dv * s; break; } // 부풀리기
                case 3: v += a * 0.15f * (float) Math.sin(2 * Math.PI * u); break;          // 물결
                case 4: v += a * 0.12f * (float) Math.sin(4 * Math.PI * u); break;          // 잔물결
                // Narrows each row horizontally, most at v=0.5 (factor 1-0.6a) and not at all at
                // the top and bottom rows.
                case 5: { float s = 1f - a * 0.6f * (1f - Math.abs(2f * v - 1f)); u = 0.5f + du * s; break; } // 사다리꼴
                // Rotates each point about the centre by up to 1.5a radians near it, with the
                // angle falling to 0 at the corners; any other mode leaves the grid at identity.
                case 6: { float ang = a * 1.5f * (1f - d); float cu = u - 0.5f, cv = v - 0.5f;
                    u = 0.5f + cu * (float) Math.cos(ang) - cv * (float) Math.sin(ang);
                    v = 0.5f + cu * (float) Math.sin(ang) + cv * (float) Math.cos(ang); break; } // 나선
            }
            l.warp[(j * WG + i) * 2] = u;
            l.warp[(j * WG + i) * 2 + 1] = v;
        }
        l.rev++;
    }
    /** 워핑 준비 — 이미지 아닌 레이어는 래스터(2x)한 뒤 워핑 그리드 준비 */
    public boolean prepareWarp(Layer l) {
        if (l == null || l.locked) return false;
        // Non-image layers go through rasterizeLayerQ first; the method still returns false if no
        // bitmap results.
        if (l.kind != 0) rasterizeLayerQ(l, true, 2f); // 비이미지 → 선명하게 래스터
        if (l.bmp == null) return false;
        // rev is bumped only when a new grid is created, so an existing warp is kept as it is.
        if (l.warp == null) { l.warp = warpIdentity(); l.rev++; }
        return true;
    }
    /** 워핑을 비트맵에 베이크 — drawBitmapMesh. pushUndoFirst=false 면 실행취소 기록 없이 */
    public void bakeWarp(Layer l, boolean pushUndoFirst) {
        if (l == null || l.warp == null || l.kind != 0 || l.bmp == null) return;
        if (pushUndoFirst) pushUndo();
        RectF bb = warpRect(l);
        // Keeps the bitmap's pixels per layer unit, so the baked image has the same density as the
        // source.
        float scale = l.bmp.getWidth() / (float) Math.max(1, l.w); // 원본 해상도 유지
        int ow = Math.max(1, Math.round(bb.width() * scale)), oh = Math.max(1, Math.round(bb.height() * scale));
        // 면적 캡(~16MP)으로 방어 — 워핑 bbox가 커져도 OOM 없게
        long maxPx = 16_000_000L;
        // If the warped box would exceed 16 million pixels, the scale shrinks by the square root
        // of the excess; 8000×4000 becomes about 5657×2828.
        if ((long) ow * oh > maxPx) { float k = (float) Math.sqrt(maxPx / ((double) ow * oh)); scale *= k; ow = Math.max(1, Math.round(bb.width() * scale)); oh = Math.max(1, Math.round(bb.height() * scale)); }
        Bitmap out = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        // Because scale is applied before translate, a document point (px, py) lands at
        // ((px-left)*scale, (py-top)*scale) in the output.
        cv.scale(scale, scale); cv.translate(-bb.left, -bb.top);
        cv.drawBitmapMesh(l.bmp, WS, WS, warpVerts(l), 0, null, 0, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG)); // 16×16 메시
        // 바운드 중심이 이동한 만큼 레이어 위치도 재조정(회전/뒤집기 반영)
        float ocx = l.x + l.w / 2f, ocy = l.y + l.h / 2f;
        // The shift of the box centre is taken in the layer's unrotated frame, then mirrored and
        // rotated as in localToDoc, so the baked image stays where the warped one appeared.
        float vx = bb.centerX() - ocx, vy = bb.centerY() - ocy;
        if (l.flipH) vx = -vx; if (l.flipV) vy = -vy;
        double rad = Math.toRadians(l.rotation);
        float dx = (float) (vx * Math.cos(rad) - vy * Math.sin(rad)), dy = (float) (vx * Math.sin(rad) + vy * Math.cos(rad));
        l.w = Math.max(1, Math.round(bb.width())); l.h = Math.max(1, Math.round(bb.height()));
        l.x = Math.round(ocx + dx - l.w / 2f); l.y = Math.round(ocy + dy - l.h / 2f);
        l.bmp = out; l.origBmp = out; l.shared = false;
        // The grid and the fx list are cleared because the new bitmap already contains the
        // distortion.
        l.warp = null; l.rev++; l.fx = null;
    }
    //endregion

    //region 액화 브러시
    public boolean prepareLiquify(Layer l) {
        if (l == null || l.locked) return false;
        if (l.kind != 0) rasterizeLayerQ(l, true, 2f);
        // Pending warps are baked with undo recorded here, so later strokes do not need to.
        if (l.warp != null) bakeWarp(l, true); // 대기 중인 워핑은 베이크
        return l.bmp != null;
    }
    /** (sx,sy) → (ex,ey) 도큐먼트 좌표 스트록을 따라 dab 적용. dummyP = 모드:
     *  0 밀기 / 1 pinch = 중심으로 끌어모음 / 2 bloat = 바깥으로 부풀림 / 3 swirl = 소용돌이 /
     *  4 reconstruct = 브러시 안에서 원본 이미지로 서서히 복원 */
    public void liquifyStroke(float sx, float sy, float ex, float ey, int sizeDoc, int strengthPct, int dummyP) {
        // Works on the selected layer and does nothing if it is hidden or locked.
        Layer l = selected; if (l == null || l.locked || !l.visible) return;
        if (l.kind != 0) rasterizeLayerQ(l, false, 2f);
        if (l.warp != null) bakeWarp(l, false);
        if (l.bmp == null) return;
        own(l); // 공유 비트맵이면 적용 전 격리
        float[] s0 = docToBmp(l, sx, sy), e1 = docToBmp(l, ex, ey);
        // R is half the brush size converted to bitmap pixels, with a minimum of 3; a 40-unit
        // brush on a bitmap at twice the layer size gives R=40.
        float bmpPer = l.bmp.getWidth() / (float) Math.max(1, l.w);
        float R = Math.max(3f, sizeDoc * bmpPer * 0.5f);
        float dx = e1[0] - s0[0], dy = e1[1] - s0[1];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Dabs are spaced at most R/4 apart; a 100 px drag with R=40 uses 10 steps of 10 px.
        int steps = Math.max(1, (int) Math.ceil(len / Math.max(1f, R * 0.25f)));
        float sdx = dx / steps, sdy = dy / steps;
        float strength = Math.max(0.01f, strengthPct / 100f);
        // Dabs start at t=1, so the start point itself receives none, and each dab gets the
        // per-step motion as its push vector.
        for (int t = 1; t <= steps; t++) liquifyDab(l, s0[0] + sdx * t, s0[1] + sdy * t, sdx, sdy, R, strength, dummyP);
        l.rev++;
    }
    private void liquifyDab(Layer l, float cx, float cy, float dx, float dy, float R, float strength, int mode) {
        Bitmap bmp = l.bmp;
        int bw = bmp.getWidth(), bh = bmp.getHeight();
        int px0 = Math.max(0, (int) Math.floor(cx - R)), py0 = Math.max(0, (int) Math.floor(cy - R));
        // Clamps the dab square to the bitmap, and skips patches narrower than 2 pixels, which
        // happens when the dab lies off the bitmap.
        int px1 = Math.min(bw - 1, (int) Math.ceil(cx + R)), py1 = Math.min(bh - 1, (int) Math.ceil(cy + R));
        int rw = px1 - px0 + 1, rh = py1 - py0 + 1;
        if (rw < 2 || rh < 2) return;
        int[] src = new int[rw * rh];
        bmp.getPixels(src, 0, rw, px0, py0, rw, rh);
        int[] dst = new int[rw * rh];
        // dst starts as a copy so pixels outside the circle keep their values, and all samples
        // read src, so a dab never reads its own writes.
        System.arraycopy(src, 0, dst, 0, src.length);
        int[] orig = null;
        if (mode == 4) { // reconstruct: 같은 영역의 원본 픽셀을 읽어 둠
            // Reconstruct needs an origBmp of the same size; otherwise the dab leaves the bitmap
            // untouched.
            if (l.origBmp == null || l.origBmp.getWidth() != bw || l.origBmp.getHeight() != bh) return;
            orig = new int[rw * rh];
            l.origBmp.getPixels(orig, 0, rw, px0, py0, rw, rh);
        }
        float R2 = R * R;
        for (int y = 0; y < rh; y++) for (int x = 0; x < rw; x++) {
            float bx = px0 + x, by = py0 + y;
            float ddx = bx - cx, ddy = by - cy;
            float d2 = ddx * ddx + ddy * ddy;
            if (d2 >= R2) continue;
            float t = 1f - (float) Math.sqrt(d2) / R; // 1=중심
            // Smoothstep falloff: 1 at the centre, 0 at the rim, 0.5 halfway out.
            float w = t * t * (3f - 2f * t);            // smoothstep 감쇠
            float tx, ty;
            if (mode == 0) { // 밀기: 스트로크 반대쪽 픽셀을 샘플
                // Backward mapping: each pixel takes the colour from a point displaced against the
                // stroke direction, which drags the content along the stroke.
                tx = bx - dx * w * strength; ty = by - dy * w * strength;
            } else if (mode == 1) { // pinch: 중심으로 잡아당김
                float s = 1f - w * 0.18f * strength;
                // Samples along the same radius at a distance shrunk by up to 18%×strength at the
                // centre.
                tx = cx + ddx * s; ty = cy + ddy * s;
            } else if (mode == 2) { // bloat: 바깥으로 부풀림
                float s = 1f + w * 0.18f * strength;
                tx = cx + ddx * s; ty = cy + ddy * s;
            } else if (mode == 3) { // swirl: 중심 주변 회전
                float ang = w * 0.25f * strength;
                float cs = (float) Math.cos(ang), sn = (float) Math.sin(ang);
                // Samples at the pixel's offset rotated by up to 0.25×strength radians at the
                // centre.
                tx = cx + ddx * cs + ddy * sn; ty = cy - ddx * sn + ddy * cs;
            } else { // reconstruct: 채널별로 원본 쪽으로 보간
                // Blends each ARGB channel toward origBmp by k; at k=0.35, alpha 0 against an
                // original 255 becomes 89.
                float k = Math.min(1f, w * 0.35f * strength);
                int c = dst[y * rw + x], o = orig[y * rw + x];
                dst[y * rw + x] = clamp255((int) ((c >>> 24) + ((o >>> 24) - (c >>> 24)) * k)) << 24
                        | clamp255((int) ((c >> 16 & 0xff) + ((o >> 16 & 0xff) - (c >> 16 & 0xff)) * k)) << 16
                        | clamp255((int) ((c >> 8 & 0xff) + ((o >> 8 & 0xff) - (c >> 8 & 0xff)) * k)) << 8
                        | clamp255((int) ((c & 0xff) + ((o & 0xff) - (c & 0xff)) * k));
                continue;
            }
            // Bilinear sample of the original patch, with coordinates shifted to be relative to
            // the patch corner.
            dst[y * rw + x] = sampleBil(src, rw, rh, tx - px0, ty - py0);
        }
        bmp.setPixels(dst, 0, rw, px0, py0, rw, rh);
    }
    //endregion
}
