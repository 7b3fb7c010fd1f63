/*
 * Records the textured quads of cuboids drawn between begin and end, projected to screen space,
 * and maps screen positions back to texture pixels. begin clears counters and stores the screen
 * and texture sizes. captureCuboid reads each cuboid's quads by reflection and projects their four
 * vertices. end then publishes the collected faces as an immutable list, which the pick methods
 * and partTextureMask read. All state is static and shared, so a capture must finish with end
 * before picks see its faces; an optional alpha map makes picks pass over texels with alpha below
 * 8.
 */
package com.brarelin.client.hue;

import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** Collects the projected textured quads of rendered cuboids and picks texture pixels under screen positions. */
public final class PreviewMeshPicker {
    /**
     * Collects faces while a capture is running; end copies them into the published list.
     */
    private static final class Capture {
        final List<Face> faces = new ArrayList<>();
    }

    /**
     * x and y are in GUI pixels, depth is clip z divided by w, invW is one over clip w for
     * perspective-correct interpolation, and u and v are fractions of the texture size.
     */
    private record Vertex(float x, float y, float depth, float invW, float u, float v) {}
    /**
     * partId is the identity hash of the source cuboid, so every quad of one cuboid shares it.
     */
    private record Face(Vertex[] vertices, int partId) {}
    private record Hit(int x, int y, float depth, int partId) {}

    /**
     * Non-null only between begin and end; captureCuboid and the note methods ignore calls
     * otherwise.
     */
    private static Capture active;
    /**
     * Faces of the last finished capture; picks read this list, never the one still being filled.
     */
    private static List<Face> faces = List.of();
    private static int modelRenders, layerRenders, cuboidRenders, observedVertices, geometryErrors;
    private static int guiW, guiH, texW, texH;
    /**
     * One alpha byte per texel in row-major order, with length alphaW times alphaH.
     */
    private static byte[] textureAlpha = new byte[0];
    private static int alphaW, alphaH;
    private static int lastHitCandidates, lastTransparentSkipped;

    /**
     * Once set, the five reflective fields found on the first cuboid are reused for every later
     * cuboid; a cuboid of another class then fails in Field.get and is counted as a geometry
     * error.
     */
    private static volatile boolean fieldsInitialized;
    private static Field sidesField, verticesField, positionField, uField, vField;

    private PreviewMeshPicker() {}

    /**
     * Clearing faces here means picks made between begin and end find nothing until end publishes
     * the new faces.
     */
    public static void begin(int screenWidth, int screenHeight, int textureWidth, int textureHeight) {
        faces = List.of();
        geometryErrors = observedVertices = cuboidRenders = layerRenders = modelRenders = 0;
        lastTransparentSkipped = lastHitCandidates = 0;
        guiW = screenWidth;
        guiH = screenHeight;
        texW = textureWidth;
        texH = textureHeight;
        active = new Capture();
    }

    /**
     * Without an active capture, the published faces are left unchanged.
     */
    public static void end() {
        if (active != null) faces = List.copyOf(active.faces);
        active = null;
    }

    /**
     * Drops both the running capture and the published faces without publishing anything.
     */
    public static void reset() { active = null; faces = List.of(); }

    public static void noteModelRender() { if (active != null) modelRenders++; }
    public static void noteLayerRender() { if (active != null) layerRenders++; }

    public static class_4588 wrap(class_4588 original) { return original; }

    /**
     * Tries the two given names first, accepting only an array-typed field. Otherwise it falls
     * back to the first declared array of objects, whose position depends on getDeclaredFields,
     * which fixes no order.
     */
    private static Field findArrayField(Class<?> type, String named, String intermediary)
            throws ReflectiveOperationException {
        for (String name : new String[]{named, intermediary}) {
            try {
                Field f = type.getDeclaredField(name);
                if (!f.getType().isArray()) continue;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        for (Field field : type.getDeclaredFields()) {
            if (field.getType().isArray() && !field.getType().getComponentType().isPrimitive()) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + named);
    }

    /**
     * Takes the first declared field of type Vector3f, or of a subtype, as the vertex position.
     */
    private static Field findPositionField(Class<?> type) throws ReflectiveOperationException {
        for (Field field : type.getDeclaredFields()) {
            if (Vector3f.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException(type.getName() + ".pos");
    }

    /**
     * The fallback counts float fields in declared order, so with ordinal 0 for u and 1 for v, the
     * first float field becomes u and the second becomes v.
     */
    private static Field findFloatField(Class<?> type, String named, String intermediary, int ordinal)
            throws ReflectiveOperationException {
        for (String name : new String[]{named, intermediary}) {
            try {
                Field f = type.getDeclaredField(name);
                if (f.getType() != float.class) continue;
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        int i = 0;
        for (Field field : type.getDeclaredFields()) {
            if (field.getType() == float.class && i++ == ordinal) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new NoSuchFieldException(type.getName() + "." + named);
    }

    /**
     * Each lookup depends on the one before: the sides array's component type gives the quad
     * class, and its vertices array gives the vertex class. Fields are assigned only after all
     * succeed, so a failure leaves the flag false and the next cuboid retries.
     */
    private static synchronized void ensureFields(Object cuboid) throws ReflectiveOperationException {
        if (fieldsInitialized) return;
        Field foundSides = findArrayField(cuboid.getClass(), "sides", "field_3649");
        Class<?> quadClass = foundSides.getType().getComponentType();
        Field foundVertices = findArrayField(quadClass, "vertices", "field_3502");
        Class<?> vertexClass = foundVertices.getType().getComponentType();
        Field foundPosition = findPositionField(vertexClass);
        Field foundU = findFloatField(vertexClass, "u", "field_3604", 0);
        Field foundV = findFloatField(vertexClass, "v", "field_3603", 1);
        sidesField = foundSides;
        verticesField = foundVertices;
        positionField = foundPosition;
        uField = foundU;
        vField = foundV;
        fieldsInitialized = true;
    }

    /**
     * Returns early when no capture is active or any size is non-positive, since projection and
     * texel mapping divide space by these sizes. The cuboid is counted before reflection, so
     * failed cuboids still show in cuboidRenders.
     */
    public static void captureCuboid(Object cuboid, class_4587.class_4665 entry) {
        Capture capture = active;
        if (capture == null || texW <= 0 || texH <= 0 || guiW <= 0 || guiH <= 0) return;
        cuboidRenders++;
        try {
            ensureFields(cuboid);
            Object[] quads = (Object[]) sidesField.get(cuboid);
            if (quads == null || quads.length == 0) return;
            // Multiplied as projection times model-view times the entry's matrix, so the entry's
            // transform is applied to the vertex first.
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(entry.method_23761());
            for (Object quad : quads) {
                // Stops this cuboid's quads once 65,536 faces are stored, and also at the first
                // null quad.
                if (quad == null || capture.faces.size() >= 65_536) return;
                Object[] quadVertices = (Object[]) verticesField.get(quad);
                // Only four-vertex quads are kept, because pickAt splits each face into two
                // triangles by fixed indices.
                if (quadVertices == null || quadVertices.length != 4) continue;
                Vertex[] projected = new Vertex[4];
                boolean valid = true;
                for (int i = 0; i < 4; i++) {
                    Object source = quadVertices[i];
                    Vector3f p = (Vector3f) positionField.get(source);
                    if (p == null) { valid = false; break; }
                    float u = uField.getFloat(source), v = vField.getFloat(source);
                    // Cuboid positions are in pixel units; scale to model units before projecting
                    Vector4f clip = mvp.transform(new Vector4f(p.x() / 16F, p.y() / 16F, p.z() / 16F, 1F));
                    // A w at or below 1e-5 means the vertex is on or behind the camera plane,
                    // where dividing by w would flip or overflow coordinates; the whole quad is
                    // then dropped.
                    if (!Float.isFinite(clip.w()) || clip.w() <= 1.0E-5F || !Float.isFinite(clip.x())
                            || !Float.isFinite(clip.y()) || !Float.isFinite(u) || !Float.isFinite(v)) {
                        valid = false;
                        break;
                    }
                    float invW = 1F / clip.w();
                    // Maps NDC to GUI pixels with y flipped, so screen y grows downward; for
                    // example x/w = 0 gives guiW/2 and y/w = 1 gives 0, the top edge.
                    projected[i] = new Vertex((clip.x() * invW * 0.5F + 0.5F) * guiW,
                            (0.5F - clip.y() * invW * 0.5F) * guiH, clip.z() * invW, invW, u, v);
                }
                if (valid) {
                    capture.faces.add(new Face(projected, System.identityHashCode(cuboid)));
                    observedVertices += 4;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            geometryErrors++;
        }
    }

    /**
     * Invalid input clears the map, so paintable then accepts every in-range texel. The long
     * product keeps a large width times height from overflowing int, and the array is cloned so
     * later caller changes do not affect picks.
     */
    public static void setTextureAlpha(byte[] alpha, int width, int height) {
        if (alpha == null || width <= 0 || height <= 0 || (long) width * height != alpha.length) {
            textureAlpha = new byte[0]; alphaW = alphaH = 0; return;
        }
        textureAlpha = alpha.clone(); alphaW = width; alphaH = height;
    }

    /**
     * The alpha map is used only while its size matches the current texture size; an alpha of 8 or
     * more out of 255 counts as paintable.
     */
    private static boolean paintable(int x, int y) {
        if (x < 0 || y < 0 || x >= texW || y >= texH) return false;
        if (alphaW != texW || alphaH != texH || textureAlpha.length != texW * texH) return true;
        return (textureAlpha[y * texW + x] & 0xFF) >= 8;
    }

    /**
     * Splits each quad into triangles (0,1,2) and (0,2,3) and computes screen-space barycentric
     * weights for the point. It keeps the covering, paintable triangle with the smallest depth and
     * returns null when none covers the point.
     */
    private static Hit pickAt(double x, double y, int partFilter) {
        float closest = Float.POSITIVE_INFINITY;
        Hit best = null;
        for (Face face : faces) {
            if (partFilter != 0 && face.partId != partFilter) continue;
            int[] triangles = {0, 1, 2, 0, 2, 3};
            for (int i = 0; i < triangles.length; i += 3) {
                Vertex a = face.vertices[triangles[i]];
                Vertex b = face.vertices[triangles[i + 1]];
                Vertex c = face.vertices[triangles[i + 2]];
                double denominator = (b.y - c.y) * (a.x - c.x) + (c.x - b.x) * (a.y - c.y);
                // A near-zero denominator means a degenerate, edge-on triangle with no usable
                // weights.
                if (Math.abs(denominator) < 1.0E-6) continue;
                double wa = ((b.y - c.y) * (x - c.x) + (c.x - b.x) * (y - c.y)) / denominator;
                double wb = ((c.y - a.y) * (x - c.x) + (a.x - c.x) * (y - c.y)) / denominator;
                double wc = 1D - wa - wb;
                // The small negative tolerance keeps points lying exactly on a shared edge from
                // missing both triangles.
                if (wa < -1.0E-5 || wb < -1.0E-5 || wc < -1.0E-5) continue;
                // Counts every covering triangle, including ones rejected later; only pick resets
                // this count, so other pick methods accumulate into it.
                lastHitCandidates++;
                float depth = (float) (wa * a.depth + wb * b.depth + wc * c.depth);
                if (!Float.isFinite(depth) || depth >= closest) continue;
                // Perspective-correct UV interpolation
                double perspective = wa * a.invW + wb * b.invW + wc * c.invW;
                if (Math.abs(perspective) < 1.0E-10) continue;
                double u = (wa * a.u * a.invW + wb * b.u * b.invW + wc * c.u * c.invW) / perspective;
                double v = (wa * a.v * a.invW + wb * b.v * b.invW + wc * c.v * c.invW) / perspective;
                if (!Double.isFinite(u) || !Double.isFinite(v)) continue;
                // For example, u = 0.5 with texW = 64 gives texel column 32.
                int tx = (int) Math.floor(u * texW), ty = (int) Math.floor(v * texH);
                // Skipping a transparent texel lets a face farther behind it still win the pick.
                if (!paintable(tx, ty)) { lastTransparentSkipped++; continue; }
                best = new Hit(tx, ty, depth, face.partId);
                closest = depth;
            }
        }
        return best;
    }

    /**
     * Returns only the exact point's texel, with no search of nearby pixels.
     */
    public static int[] pickExact(double x, double y) {
        Hit hit = pickAt(x, y, 0);
        return hit == null ? null : new int[]{hit.x, hit.y};
    }

    public static int[] pickPart(double x, double y) {
        Hit hit = pickAt(x, y, 0);
        return hit == null ? null : new int[]{hit.x, hit.y, hit.partId};
    }

    /**
     * Picks across all parts and then checks the part, so a point where another part lies in front
     * returns null.
     */
    public static int[] pickExactOnPart(double x, double y, int partId) {
        if (partId == 0) return null;
        Hit hit = pickAt(x, y, 0);
        return hit != null && hit.partId == partId ? new int[]{hit.x, hit.y} : null;
    }

    /**
     * Resets the diagnostic counts, tries the exact point, then rings at Chebyshev radius 1 and
     * then 2 in GUI pixels. Within a ring the smallest squared offset wins, for example (1,0) at 1
     * before (1,1) at 2; equal offsets go to the smaller depth.
     */
    public static int[] pick(double x, double y) {
        lastTransparentSkipped = 0; lastHitCandidates = 0;
        Hit exact = pickAt(x, y, 0);
        if (exact != null) return new int[]{exact.x, exact.y};
        double[] offsets = {-1, 0, 1, -2, 2};
        for (int radius = 1; radius <= 2; radius++) {
            Hit best = null;
            double bestDist = Double.POSITIVE_INFINITY;
            for (double dy : offsets) for (double dx : offsets) {
                if (Math.max(Math.abs(dx), Math.abs(dy)) != radius) continue;
                Hit candidate = pickAt(x + dx, y + dy, 0);
                double dist = dx * dx + dy * dy;
                if (candidate != null && (dist < bestDist
                        || dist == bestDist && best != null && candidate.depth < best.depth)) {
                    best = candidate; bestDist = dist;
                }
            }
            if (best != null) return new int[]{best.x, best.y};
        }
        return null;
    }

    /**
     * Marks every texel inside the UV bounding box of each face of the part, so texels in the box
     * but outside a rotated quad are included too. It returns an all-false mask for part 0 or a
     * texture size that is not positive.
     */
    public static boolean[] partTextureMask(int partId) {
        boolean[] allowed = new boolean[Math.max(0, texW * texH)];
        if (partId == 0 || texW <= 0 || texH <= 0) return allowed;
        for (Face face : faces) {
            if (face.partId != partId) continue;
            float uMin = Float.POSITIVE_INFINITY, vMin = Float.POSITIVE_INFINITY;
            float uMax = Float.NEGATIVE_INFINITY, vMax = Float.NEGATIVE_INFINITY;
            for (Vertex v : face.vertices) {
                uMin = Math.min(uMin, v.u); uMax = Math.max(uMax, v.u);
                vMin = Math.min(vMin, v.v); vMax = Math.max(vMax, v.v);
            }
            int x0 = Math.max(0, (int) Math.floor(uMin * texW));
            // Ceil minus one makes the upper edge exclusive: uMin 0.25 and uMax 0.5 with texW 64
            // mark columns 16 through 31, not 32.
            int x1 = Math.min(texW - 1, (int) Math.ceil(uMax * texW) - 1);
            int y0 = Math.max(0, (int) Math.floor(vMin * texH));
            int y1 = Math.min(texH - 1, (int) Math.ceil(vMax * texH) - 1);
            for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) allowed[y * texW + x] = true;
        }
        return allowed;
    }

    /**
     * The two skip and candidate counts cover picks made since the last call to pick.
     */
    public static int hitCandidateCount() { return lastHitCandidates; }
    public static int transparentSkipCount() { return lastTransparentSkipped; }
    public static int faceCount() { return faces.size(); }
    public static int consumerCount() { return 0; }
    public static int observedVertexCount() { return observedVertices; }
    public static int modelRenderCount() { return modelRenders; }
    public static int layerRenderCount() { return layerRenders; }
    public static int cuboidRenderCount() { return cuboidRenders; }
    public static int geometryErrorCount() { return geometryErrors; }
    public static int combinedVertexCount() { return 0; }
    public static int chainedVertexCount() { return 0; }

    /**
     * Gives the GUI-pixel bounding rectangle of all captured vertices as rounded
     * "minX,minY-maxX,maxY", for example "10,20-110,220", or "none" when no faces exist.
     */
    public static String bounds() {
        if (faces.isEmpty()) return "none";
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        for (Face f : faces) for (Vertex v : f.vertices) {
            minX = Math.min(minX, v.x); maxX = Math.max(maxX, v.x);
            minY = Math.min(minY, v.y); maxY = Math.max(maxY, v.y);
        }
        return Math.round(minX) + "," + Math.round(minY) + "-" + Math.round(maxX) + "," + Math.round(maxY);
    }
}
