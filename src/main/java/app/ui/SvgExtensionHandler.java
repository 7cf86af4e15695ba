/*
 * Hooks into Batik's SVG generator to turn LinearGradientPaint and RadialGradientPaint into SVG
 * gradient elements. handlePaint builds the element through createGradient, which sets the id, the
 * units, the spread method and the colour stops that both kinds share. handlePaint then adds the
 * geometry attributes of the kind at hand. describe wraps the element so that the generated paint
 * refers to it by its id and passes it along as the paint's definition.
 */
package app.ui;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.apache.batik.svggen.SVGSyntax;
import org.w3c.dom.Element;

/**
 * Writes the multi-stop gradients of java.awt (linear and radial) as SVG gradient definitions,
 * which the SVG generator does not do by itself. Other paints are left to the generator.
 */
public class SvgExtensionHandler extends DefaultExtensionHandler {

    @Override
    public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext ctx) {
        if (paint instanceof LinearGradientPaint) {
            LinearGradientPaint gradient = (LinearGradientPaint) paint;
            Element def = createGradient(ctx, "linearGradient", gradient);
            Point2D start = gradient.getStartPoint();
            Point2D end = gradient.getEndPoint();
            def.setAttributeNS(null, "x1", number(ctx, start.getX()));
            def.setAttributeNS(null, "y1", number(ctx, start.getY()));
            def.setAttributeNS(null, "x2", number(ctx, end.getX()));
            def.setAttributeNS(null, "y2", number(ctx, end.getY()));
            return describe(def);
        }
        if (paint instanceof RadialGradientPaint) {
            RadialGradientPaint gradient = (RadialGradientPaint) paint;
            Element def = createGradient(ctx, "radialGradient", gradient);
            Point2D center = gradient.getCenterPoint();
            Point2D focus = gradient.getFocusPoint();
            def.setAttributeNS(null, "cx", number(ctx, center.getX()));
            def.setAttributeNS(null, "cy", number(ctx, center.getY()));
            def.setAttributeNS(null, "fx", number(ctx, focus.getX()));
            def.setAttributeNS(null, "fy", number(ctx, focus.getY()));
            // The single r attribute gives a circular gradient in user space.
            def.setAttributeNS(null, "r", number(ctx, gradient.getRadius()));
            return describe(def);
        }
        return super.handlePaint(paint, ctx);
    }

    private static SVGPaintDescriptor describe(Element def) {
        // The paint value points to the definition by its id; an id of gradient1 gives
        // url(#gradient1). The opacity is 1 because each stop carries its own.
        return new SVGPaintDescriptor("url(#" + def.getAttributeNS(null, "id") + ")", "1", def);
    }

    private static String number(SVGGeneratorContext ctx, double value) {
        // doubleString is the generator's own number format, so these attributes match the rest of
        // the document.
        return ctx.doubleString(value);
    }

    private static Element createGradient(SVGGeneratorContext ctx, String tag, MultipleGradientPaint gradient) {
        Element def = ctx.getDOMFactory().createElementNS(SVGSyntax.SVG_NAMESPACE_URI, tag);
        def.setAttributeNS(null, "id", ctx.getIDGenerator().generateID("gradient"));
        // userSpaceOnUse makes the points and the radius count in the drawing's coordinates, as
        // Java gradients do, instead of the shape's bounding box.
        def.setAttributeNS(null, "gradientUnits", "userSpaceOnUse");
        // NO_CYCLE falls to the default and maps to pad, which holds the end colours beyond both
        // ends.
        switch (gradient.getCycleMethod()) {
            case REFLECT:
                def.setAttributeNS(null, "spreadMethod", "reflect");
                break;
            case REPEAT:
                def.setAttributeNS(null, "spreadMethod", "repeat");
                break;
            default:
                def.setAttributeNS(null, "spreadMethod", "pad");
                break;
        }
        float[] fractions = gradient.getFractions();
        Color[] colors = gradient.getColors();
        for (int i = 0; i < fractions.length; i++) {
            Element stop = ctx.getDOMFactory().createElementNS(SVGSyntax.SVG_NAMESPACE_URI, "stop");
            // Java gradient paints keep one colour per fraction, so both arrays share the same
            // indexes.
            Color c = colors[i];
            stop.setAttributeNS(null, "offset", number(ctx, fractions[i]));
            stop.setAttributeNS(null, "stop-color",
                    String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue()));
            stop.setAttributeNS(null, "stop-opacity", number(ctx, c.getAlpha() / 255.0));
            def.appendChild(stop);
        }
        return def;
    }
}
