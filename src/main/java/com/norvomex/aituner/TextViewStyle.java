/*
 * Holds optional text appearance settings (typeface, text colour and shadow) that can be captured
 * from a TextView, copied from another style, or applied to a TextView. When applying, a null
 * typeface or colour leaves the view's own value unchanged. The shadow is applied only when all
 * four of its parts are set, and is otherwise removed.
 */
package com.norvomex.aituner;

import android.graphics.Typeface;
import android.widget.TextView;

public class TextViewStyle {

    private Typeface typeFace;
    private Integer fontColor;
    private Integer shadowColor;
    private Float shadowRadius;
    private Float shadowDX;
    private Float shadowDY;

    public TextViewStyle(Typeface typeFace, Integer fontColor, Integer shadowColor, Float shadowRadius, Float shadowDX, Float shadowDY) {
        setTypeFace(typeFace);
        setFontColor(fontColor);
        setShadowColor(shadowColor);
        setShadowRadius(shadowRadius);
        setShadowDX(shadowDX);
        setShadowDY(shadowDY);
    }

    /**
     * Captures the typeface and current text colour but no shadow, so applying this style later
     * removes any shadow.
     */
    public TextViewStyle(TextView textView) {
        fromTextView(textView);
    }

    /**
     * Copies each value; the Typeface object itself is shared rather than duplicated.
     */
    public TextViewStyle(TextViewStyle textViewStyle) {
        setTypeFace(textViewStyle.getTypeFace());
        setFontColor(textViewStyle.getFontColor());
        setShadowColor(textViewStyle.getShadowColor());
        setShadowRadius(textViewStyle.getShadowRadius());
        setShadowDX(textViewStyle.getShadowDX());
        setShadowDY(textViewStyle.getShadowDY());
    }

    public void toTextView(TextView textView) {
        if (typeFace != null) {
            textView.setTypeface(typeFace);
        }
        if (fontColor != null) {
            textView.setTextColor(fontColor);
        }
        // All four shadow parts are needed together; a zero radius removes the view's shadow.
        if (shadowColor != null && shadowRadius != null && shadowDX != null && shadowDY != null) {
            textView.setShadowLayer(shadowRadius, shadowDX, shadowDY, shadowColor);
        } else {
            textView.setShadowLayer(0, 0, 0, 0);
        }
    }

    public void fromTextView(TextView textView) {
        // The view's shadow is not read; the shadow fields are reset to null.
        setTypeFace(textView.getTypeface());
        setFontColor(textView.getCurrentTextColor());
        setShadowColor(null);
        setShadowRadius(null);
        setShadowDX(null);
        setShadowDY(null);
    }

    public Typeface getTypeFace() {
        return typeFace;
    }

    public Integer getFontColor() {
        return fontColor;
    }

    public Integer getShadowColor() {
        return shadowColor;
    }

    public Float getShadowRadius() {
        return shadowRadius;
    }

    public Float getShadowDX() {
        return shadowDX;
    }

    public Float getShadowDY() {
        return shadowDY;
    }

    public void setTypeFace(Typeface typeFace) {
        this.typeFace = typeFace;
    }

    public void setFontColor(Integer fontColor) {
        this.fontColor = fontColor;
    }

    public void setShadowColor(Integer shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setShadowRadius(Float shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    public void setShadowDX(Float shadowDX) {
        this.shadowDX = shadowDX;
    }

    public void setShadowDY(Float shadowDY) {
        this.shadowDY = shadowDY;
    }
}
