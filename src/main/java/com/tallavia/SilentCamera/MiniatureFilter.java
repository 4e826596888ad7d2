/*
 * GPUImage filter. The base class compiles the shader pair, onInit() then looks up the texelSize
 * uniform, and onDrawArraysPre() sets it before every draw from the current output size. Because
 * of that, sample spacing is always measured in output pixels, whatever the size.
 */
package com.tallavia.SilentCamera;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * Tilt-shift ("miniature") look: sharp in a horizontal band across the middle, blurred more the
 * farther a pixel lies above or below it, with colours a little more saturated.
 */
public class MiniatureFilter extends GPUImageFilter {
    /**
     * blur is 0 within 0.1 of the centre line, rises smoothly to 1 at 0.4 and stays 1 beyond that,
     * spacing the taps up to 4 texels apart. The 5 by 5 grid averages 25 taps, and mixing at 1.3
     * pushes each colour 30% away from its luminance grey. Example: at y = 0.25 the distance is
     * 0.25, so blur is 0.5 and the taps are 2 texels apart.
     */
    static final String MINIATURE_FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 texelSize;\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    highp float blur = smoothstep(0.1, 0.4, abs(textureCoordinate.y - 0.5));\n" +
            "    highp vec2 offset = texelSize * 4.0 * blur;\n" +
            "    mediump vec4 sum = vec4(0.0);\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            sum += texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * offset);\n" +
            "        }\n" +
            "    }\n" +
            "    mediump vec4 color = sum / 25.0;\n" +
            "    mediump vec3 grey = vec3(dot(color.rgb, luminanceWeighting));\n" +
            "    gl_FragColor = vec4(clamp(mix(grey, color.rgb, 1.3), 0.0, 1.0), color.a);\n" +
            "}";

    int texelSizeLocation;

    public MiniatureFilter() {
        super(NO_FILTER_VERTEX_SHADER, MINIATURE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Looked up after super.onInit(), because the program exists only from then on.
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // Set on every draw rather than once, so a later size change is still picked up. Example:
        // an output 1080 wide gives 1/1080.
        GLES20.glUniform2f(texelSizeLocation, 1.0f / getOutputWidth(), 1.0f / getOutputHeight());
    }
}
