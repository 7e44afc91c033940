package solritec.core;

import java.awt.Component;
import java.awt.Point;

final class CanvasInput {
    private static Component lastCanvas;
    private static String lastLayout = "";

    static void clearState() {
        lastCanvas = null;
        lastLayout = "";
    }

    static String layoutProblem(boolean fixedSize, boolean stretched,
                                int surfaceW, int surfaceH, int logicalW, int logicalH,
                                int viewportW, int viewportH) {
        if (!fixedSize) return "Switch SpawnPK to Fixed mode, then press Play again.";
        if (stretched) return "Disable the stretched/scaled game display, then press Play again.";
        if (viewportW != 512 || viewportH != 334) return "Use the standard Fixed viewport and chat layout, then press Play again.";
        if (logicalW < viewportW || logicalH < viewportH || surfaceW < logicalW || surfaceH < logicalH) {
            return "The game canvas is still resizing. Wait for Fixed mode to settle and press Play again.";
        }
        return null;
    }

    static void verifyCanvas() throws Exception {
        Component canvas = (Component)ThievingAgent.invokeGetter(ThievingAgent.client, "B");
        if (canvas == null || ThievingAgent.getField2(ThievingAgent.client, "hH") != null) {
            throw new ThievingAgent.RunStopException("This version requires the normal SpawnPK game canvas.");
        }
        int surfaceW = canvas.getWidth(), surfaceH = canvas.getHeight();
        int viewportW = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at"));
        int viewportH = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "as"));
        int logicalW = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "av"));
        int logicalH = ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aw"));
        String layout = surfaceW + "x" + surfaceH + " logical=" + logicalW + "x" + logicalH +
                " viewport=" + viewportW + "x" + viewportH;
        String problem = layoutProblem(Boolean.TRUE.equals(ThievingAgent.invokeGetter(ThievingAgent.client, "aj")),
                Boolean.TRUE.equals(ThievingAgent.invokeGetter(ThievingAgent.client, "ax")),
                surfaceW, surfaceH, logicalW, logicalH, viewportW, viewportH);
        if (problem != null) {
            lastLayout = "";
            throw new ThievingAgent.RunStopException(problem);
        }
        // A layout change while a task runs stops the task so clicks never use stale geometry
        if (ThievingAgent.running && lastCanvas != null && (!layout.equals(lastLayout) || canvas != lastCanvas)) {
            lastCanvas = canvas;
            lastLayout = layout;
            ThievingAgent.gameCanvas = canvas;
            throw new ThievingAgent.RunStopException(
                    "Game layout changed; task stopped. Press Play again once Fixed mode is stable.");
        }
        ThievingAgent.gameCanvas = canvas;
        lastCanvas = canvas;
        if (!layout.equals(lastLayout)) {
            ThievingAgent.log("Input geometry: " + layout + " fixed=true");
            lastLayout = layout;
        }
    }

    static Point project(int x, int y, int z) throws Exception {
        final Point[] result = {null};
        GameThreadDispatcher.runOnGameThread(() -> {
            verifyCanvas();
            Object point = ThievingAgent.client.getClass()
                    .getMethod("f", int.class, int.class, int.class)
                    .invoke(ThievingAgent.client, x, y, z);
            if (point == null) return;
            Class<?> rendererClass = ClientMapper.loadMappedClass(
                    ThievingAgent.clientLoader, "rs.l.E");
            result[0] = toClientPoint(
                    new Point(ThievingAgent.toInt(ThievingAgent.invokeGetter(point, "a")),
                            ThievingAgent.toInt(ThievingAgent.invokeGetter(point, "b"))),
                    rendererClass.getField("s").getInt(null), rendererClass.getField("t").getInt(null),
                    ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "at")),
                    ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "as")));
        });
        return result[0];
    }

    static void requireInsideCanvas(Point point) throws Exception {
        if (point == null || point.x < 0 || point.y < 0 ||
                point.x >= ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "av")) ||
                point.y >= ThievingAgent.toInt(ThievingAgent.invokeGetter(ThievingAgent.client, "aw"))) {
            throw new ThievingAgent.RunStopException("Click outside the verified game canvas was blocked.");
        }
    }

    static Point toClientPoint(Point raw, int offsetX, int offsetY, int viewportW, int viewportH) {
        return raw == null ? null : new Point(
                raw.x - offsetX + viewportW / 2 + 4, raw.y - offsetY + viewportH / 2 + 4);
    }

    private CanvasInput() {}
}
