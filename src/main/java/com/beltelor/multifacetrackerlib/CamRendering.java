/*
 * Copies camera frames from an external OES texture into a plain RGBA 2D preview texture by
 * drawing a full-screen quad into an offscreen framebuffer. InitializePipeline builds the vertex
 * buffers, the shader program and the external texture, whose name goes to UlsCamera. Each
 * UpdatePipeline call refreshes UlsCamera's surface texture, then draws only when
 * waitForTrackerUpdate has been cleared elsewhere. A draw saves the host's GL bindings, lazily
 * creates the preview texture and framebuffer at the camera preview size, draws, restores the
 * bindings and hands the preview texture to UlsCamera. All handles are static fields where 0 means
 * "not created", and every GL call needs the GL context current on the calling thread.
 */
package com.beltelor.multifacetrackerlib;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Holds only static state and methods, so a single pipeline exists per process.
 */
public class CamRendering {

    //> Shader codes
    static  final  String vShader = "precision lowp float;attribute vec2 a_position;attribute vec2 a_texcoord;varying vec2 v_texcoord;void main () { gl_Position = vec4(a_position, 0.0, 1.0);v_texcoord = a_texcoord; }", fShader = "#extension GL_OES_EGL_image_external : require \nprecision lowp float;uniform samplerExternalOES sTexture;varying vec2 v_texcoord;void main () { gl_FragColor = texture2D(sTexture, v_texcoord); }";
    //> metrics
    static int _width = 0, _height = 0;
    /**
     * Never written in this class; it is passed along with each frame to UlsCamera.UpdateTexture.
     */
    public static int _rotation = 0;
    public static boolean _find_faces = false;
    /**
     * Starts true, so UpdatePipeline returns early until something outside this class sets it
     * false. Each draw sets it back to true, so every clear allows exactly one draw.
     */
    static boolean waitForTrackerUpdate = true;

    //> openGL handles
    static  final int[] vertexBuffer = new int[1], textureBuffer = new int[1],
            surfaceTexture = new int[1], frameBuffer = new int[1], previewTexture = new int[1],
            previousFBO = new int[1], previousRenderBuffer = new int[1], previousProgram = new int[1],
            previousABO = new int[1], previousEAB = new int[1];
    /**
     * A program of 0 means none is loaded, and Draw refuses to run in that case. The three
     * locations are filled by LoadProgram as a side effect.
     */
    static int program, mPositionLoc, mTexCoordLoc, mSurfaceLoc;
    /**
     * Filled by CalculateOrientationMatrix as a 2x2 rotation in the order cos, sin, -sin, cos.
     */
    static final float[] mOrientationM = new float[4];


    //> Default geometry
    static  final float[] vertexData = {-1f, 1.0f, -1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, }, textureData = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, }, textureDataBackCam= {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, };
    /**
     * The two triangles 0-1-2 and 0-2-3 cover the quad whose corners in vertexData run top-left,
     * bottom-left, bottom-right, top-right in clip space. textureData maps these corners to (0,1),
     * (0,0), (1,0), (1,1), while textureDataBackCam maps them to (0,0), (0,1), (1,1), (1,0), which
     * flips the image vertically.
     */
    static  final short[] indexData = {0, 1, 2, 0, 2, 3, };
    /**
     * GL reads from direct buffers in native byte order. position(0) rewinds each buffer after
     * put, so GL reads from the first element.
     */
    static  final FloatBuffer vData = ByteBuffer.allocateDirect(vertexData.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().put(vertexData).position(0), tData = ByteBuffer.allocateDirect(textureData.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().put(textureData).position(0), tDataBackCam = ByteBuffer.allocateDirect(textureDataBackCam.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().put(textureDataBackCam).position(0);
    /**
     * Not uploaded to a buffer object: Draw passes it straight to glDrawElements as client-side
     * indices.
     */
    static  final ShortBuffer iData = ByteBuffer.allocateDirect(indexData.length * Short.BYTES).order(ByteOrder.nativeOrder()).asShortBuffer().put(indexData).position(0);

    /* Initialization */
    public static void InitializePipeline () {
        // The texture coordinates are picked by frontalCamera here, so a camera switch needs
        // ResetPipeline to take effect. Failures are only logged and initialization carries on.
        if (!GenerateResources(UlsCamera.instance.frontalCamera)) {
            CamExtensions.Log("Error: Resource generation failed");
        }

        // Creates the external texture and passes its name to UlsCamera.
        if(!GenerateSurfaceTexture()) {
            CamExtensions.Log("Error: SurfaceTexture generation failed");
        }
    }

    /* Updating */
    public static void UpdatePipeline () {

        // Runs before the wait check, so it happens on every call, even on frames that draw
        // nothing.
        UlsCamera.UpdateSurfaceTexture();

        if (waitForTrackerUpdate) { return;}

        // Re-armed before drawing, so the next draw waits for another clear.
        waitForTrackerUpdate = true;

        // Records the host's bindings so RestoreGLRenderingContext can put them back after Draw
        // changes them.
        PreserveGLRenderingContext();

        //> Pre Drawing
        if ( CheckPipeline()){
            //> Draw
            Draw();
        }

        //> Restore the previously bound FBO, buffers and program
        RestoreGLRenderingContext();

        //> Update the texture
        UlsCamera.UpdateTexture(_width, _height, previewTexture[0], _rotation);
    }

    /* Safe deletion */
    public static void TerminatePipeline () {
        // Each Destroy step except DestroyResources skips handles that are already 0, so a
        // repeated teardown deletes nothing twice.
        DestroySurfaceTexture();

        DestroyFBO();

        DestroyPreviewTexture();

        DestroyResources();

        // Dispose the tracking
        UlsCamera.Tracker_Dispose();

        // Leaves the default framebuffer bound once the offscreen one is gone.
        GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER,0);

        CamExtensions.Log("Clean up rendering pipeline");
    }

    /**
     * Same teardown as TerminatePipeline, but without disposing the tracker or rebinding
     * framebuffer 0. The preview texture and framebuffer are not rebuilt here; CheckPipeline
     * recreates them on the next draw at the preview size current at that time.
     */
    public static void ResetPipeline () {
        DestroySurfaceTexture();

        DestroyFBO();

        DestroyPreviewTexture();

        DestroyResources();

        CamExtensions.Log("Reset rendering pipeline");

        // Re-initializing:
        InitializePipeline();
    }


    static boolean GenerateResources (boolean isFrontalCam) {

        //Generate geometry VBO :: Vertex
        GLES20.glGenBuffers (1, vertexBuffer, 0);
        // Buffer names are positive, so 0 from glGenBuffers means no buffer was made.
        if ( vertexBuffer[0] <= 0) {return false;}
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
        // The size is in bytes: 8 floats × 4 bytes = 32.
        GLES20.glBufferData (GLES20.GL_ARRAY_BUFFER, vData.capacity() * Float.BYTES, vData, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, 0);

        //Generate geometry VBO ::Texture
        GLES20.glGenBuffers (1, textureBuffer, 0);
        if ( textureBuffer[0] <= 0) {return false;}
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, textureBuffer[0]);

        // Only the texture coordinates differ between cameras; the vertex positions are shared.
        if(isFrontalCam) {
            GLES20.glBufferData (GLES20.GL_ARRAY_BUFFER, tData.capacity() * Float.BYTES, tData,GLES20.GL_STATIC_DRAW);
        }else {
            GLES20.glBufferData (GLES20.GL_ARRAY_BUFFER, tDataBackCam.capacity() * Float.BYTES, tDataBackCam,GLES20.GL_STATIC_DRAW);
        }
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, 0);

        //Load GL program
        program = LoadProgram();

        // Returns true even when LoadProgram produced 0; Draw checks program itself.
        CamExtensions.Log("Generated Resources");
        return true;
    }

    static boolean GenerateSurfaceTexture () {
        GLES20.glGenTextures(1, surfaceTexture, 0);
        // 0 is never a valid texture name, so a result of 0 means generation failed.
        if (surfaceTexture[0] <= 0) { return  false; }

        // Camera frames arrive through the external-image target, which supports only
        // clamp-to-edge wrapping and no mipmaps, hence linear filtering with clamping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTexture[0]);
        //Set up texture filtering mode
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        //Set up texture wrap mode
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // UlsCamera receives the GL name, presumably to attach the camera stream to it.
        UlsCamera.OnCreatedSurfaceTexture(surfaceTexture[0]);

        CamExtensions.Log("Generated SurfaceTexture");

        return true;
    }

    /**
     * Allocates _width × _height RGBA storage with null data, so the texture's size is fixed at
     * whatever CheckPipeline read just before.
     */
    static boolean GeneratePreviewTexture () {

        GLES20.glGenTextures (1, previewTexture, 0);
        if( previewTexture[0] <= 0) { return false;}

        GLES20.glBindTexture (GLES20.GL_TEXTURE_2D, previewTexture[0]);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri (GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        //Empty texture
        GLES20.glTexImage2D (GLES20.GL_TEXTURE_2D, 0,/* mip level*/ GLES20.GL_RGBA ,_width, _height,/* border */ 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,null);

        CamExtensions.Log("Generated Preview Texture");
        return true;
    }

    /**
     * Needs the preview texture to exist first, because it becomes the framebuffer's colour
     * attachment. The new framebuffer is left bound.
     */
    static boolean GenerateFBO () {

        //> Checking Preview texture
        if (previewTexture[0] <= 0) {
            CamExtensions.Log("Error: Preview texture not created");
            return false;
        }

        //> Framebuffer
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        if (frameBuffer[0] <= 0) {
            CamExtensions.Log("Error: Frame buffer not created");
            return  false;
        }
        GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, frameBuffer[0]);

        // attach texture FBO FrameBuffer
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,GLES20.GL_TEXTURE_2D,previewTexture[0],0);

        // integrity Check
        int frameBufferCheck = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

        // Any status other than complete means the texture cannot be rendered into.
        if (frameBufferCheck != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            CamExtensions.Log("Error: Failed to generate valid FBO attachment from preview texture");
            return false;
        }

        CamExtensions.Log("Generated FBO");
        return true;
    }

    /**
     * Zeroing the handle after deletion makes a second call return at the guard and lets
     * CheckPipeline-style checks see the texture as absent.
     */
    static  void DestroySurfaceTexture() {
        if (surfaceTexture[0] <= 0) return;

        GLES20.glDeleteTextures (1, surfaceTexture, 0);
        surfaceTexture[0] = 0;
    }

    static  void DestroyFBO () {
        if (frameBuffer[0] <= 0) return;

        GLES20.glDeleteFramebuffers (1, frameBuffer, 0);
        frameBuffer[0] = 0;
    }

    static  void DestroyPreviewTexture() {
        if (previewTexture[0] <= 0) return;

        GLES20.glDeleteTextures (1, previewTexture, 0);
        previewTexture[0] = 0;
    }

    /**
     * Has no guard, because GL ignores a name of 0 in these delete calls.
     */
    static  void DestroyResources () {
        GLES20.glDeleteBuffers(1, vertexBuffer, 0);
        GLES20.glDeleteBuffers(1, textureBuffer, 0);
        GLES20.glDeleteProgram(program);

        program = 0;
        mSurfaceLoc = 0;
        mTexCoordLoc = 0;

        textureBuffer[0] = 0;
        vertexBuffer[0] = 0;
    }

    /**
     * Renders the external camera texture into the offscreen framebuffer.
     */
    static void Draw () {
        if (program <= 0) {
            CamExtensions.Log("Error: GL draw failed");
            return;
        }

        // Draws into the preview texture through the framebuffer, not to the screen.
        GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, frameBuffer[0]);

        // The viewport equals the preview texture size, so the quad fills it exactly.
        GLES20.glViewport (0, 0, _width, _height);
        GLES20.glDisable (GLES20.GL_BLEND);
        GLES20.glDisable (GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask (false);
        GLES20.glDisable (GLES20.GL_CULL_FACE);
        // With no element buffer bound, glDrawElements reads indices from iData in client memory.
        GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER,0);
        GLES20.glPolygonOffset (0.0f, 0.0f);
        GLES20.glDisable (GLES20.GL_POLYGON_OFFSET_FILL);
        GLES20.glUseProgram (program);
        GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glActiveTexture (GLES20.GL_TEXTURE0);
        // Binds to texture unit 0, which the sampler uniform is set to on the next line.
        GLES20.glBindTexture (GLES11Ext.GL_TEXTURE_EXTERNAL_OES, surfaceTexture[0]);
        GLES20.glUniform1i (mSurfaceLoc, 0);

        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, vertexBuffer[0]);
        GLES20.glEnableVertexAttribArray (mPositionLoc);
        GLES20.glVertexAttribPointer (mPositionLoc, 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, textureBuffer[0]);
        GLES20.glEnableVertexAttribArray (mTexCoordLoc);
        GLES20.glVertexAttribPointer (mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 0, 0);
        // 6 indices = the two triangles from indexData.
        GLES20.glDrawElements (GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, iData);
        GLES20.glDisableVertexAttribArray (mPositionLoc);
        GLES20.glDisableVertexAttribArray (mTexCoordLoc);

        // Submits the commands before the host uses the preview texture.
        GLES20.glFlush ();
    }

    /**
     * Reads the preview size from UlsCamera on every frame, but it only creates the texture and
     * framebuffer while their handles are 0. A later size change therefore does not reallocate
     * them until a reset.
     */
    static boolean CheckPipeline () {
        if (UlsCamera.instance == null) {
            return false;
        }
        _width = UlsCamera.instance.previewWidth;
        _height = UlsCamera.instance.previewHeight;

        if (previewTexture[0] <= 0) {
            if (!GeneratePreviewTexture()) {
                CamExtensions.Log("Error: Preview texture generation failed");
                return false;
            }
        }

        if (frameBuffer[0] <= 0) {
            if (!GenerateFBO()) {
                CamExtensions.Log("Error: FBO generation failed");
                return  false;
            }
        }
        return  true;
    }

    /**
     * Only these five bindings are saved. The blend, depth, cull and viewport changes made in Draw
     * stay as Draw left them.
     */
    static void PreserveGLRenderingContext () {
        //> FBO binding
        GLES20.glGetIntegerv (GLES20.GL_FRAMEBUFFER_BINDING, previousFBO, 0);
        GLES20.glGetIntegerv (GLES20.GL_RENDERBUFFER_BINDING, previousRenderBuffer, 0);
        //> Buffer binding
        GLES20.glGetIntegerv (GLES20.GL_ARRAY_BUFFER_BINDING, previousABO, 0);
        GLES20.glGetIntegerv (GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, previousEAB, 0);
        //> Program binding
        GLES20.glGetIntegerv (GLES20.GL_CURRENT_PROGRAM, previousProgram, 0);
    }

    /**
     * Restores the bindings in the same set that PreserveGLRenderingContext read.
     */
    static void RestoreGLRenderingContext () {
        GLES20.glBindFramebuffer (GLES20.GL_FRAMEBUFFER, previousFBO[0]);
        GLES20.glBindRenderbuffer (GLES20.GL_RENDERBUFFER, previousRenderBuffer[0]);

        //> Buffer binding
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, previousABO[0]);
        GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER, previousEAB[0]);

        //> Program binding
        GLES20.glUseProgram (previousProgram[0]);
        // Clears the saved values once they are used.
        previousProgram[0] = 0;

        previousEAB[0] = 0;
        previousABO[0] = 0;

        previousRenderBuffer[0] = 0;
        previousFBO[0] = 0;
    }

    @SuppressWarnings("unused")
    public static void CalculateOrientationMatrix (int deg) {
        // For deg = 90, sin ≈ 1 and cos ≈ 0, so the array becomes about [0, 1, -1, 0].
        float _angleSin = (float) Math.sin((deg * 3.1415925f) / 180f);
        float _angleCos = (float) Math.cos((deg * 3.1415925f) / 180f);
        mOrientationM[0] = _angleCos;
        mOrientationM[1] = _angleSin;
        mOrientationM[2] = - _angleSin;
        mOrientationM[3] = _angleCos;
    }

    /**
     * glGetError returns one pending error flag and clears it.
     */
    static void LogVerboseGL (String message) {
        Log.d ("Unity", "UlsCamera: " + message + " with error " + GLES20.glGetError());
    }

    /**
     * Returns the shader name, or 0 if creation or compilation fails. A shader that fails to
     * compile is deleted first.
     */
    static int LoadShader (int shaderType, String source) {
        int[] compiled = new int[1];
        int shader = GLES20.glCreateShader (shaderType);
        if (shader == 0) {
            CamExtensions.Log("Error: Unable to create shader object");
            return 0;
        }

        GLES20.glShaderSource (shader, source);
        GLES20.glCompileShader (shader);
        GLES20.glGetShaderiv (shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        if (compiled[0] == 0) {
            CamExtensions.Log("Error: Failed to compile shader");
            GLES20.glDeleteShader (shader);
            return 0; }
        return shader;
    }

    /**
     * Returns a linked program, or 0 after deleting whatever it had created. The location fields
     * are set only on success.
     */
    static int LoadProgram () {
        int[] linked = new int[1];
        int vertexShader;

        if ((vertexShader = LoadShader (GLES20.GL_VERTEX_SHADER, vShader)) == 0) {return 0;}

        int fragmentShader;
        if ((fragmentShader = LoadShader (GLES20.GL_FRAGMENT_SHADER, fShader)) == 0) {
            GLES20.glDeleteShader (vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram ();
        if (program == 0) {
            CamExtensions.Log("Error: Failed to create GL program");
            GLES20.glDeleteShader (vertexShader);
            GLES20.glDeleteShader (fragmentShader);
            return 0;
        }

        GLES20.glAttachShader (program, vertexShader);
        GLES20.glAttachShader (program, fragmentShader);
        GLES20.glLinkProgram (program);
        GLES20.glGetProgramiv (program, GLES20.GL_LINK_STATUS, linked, 0);

        if (linked[0] == 0) {
            CamExtensions.Log("Error: Linking GL program failed");
            GLES20.glDeleteProgram (program);
            GLES20.glDeleteShader (vertexShader);
            GLES20.glDeleteShader (fragmentShader);
            return 0;
        }
        // glGetAttribLocation gives -1 if the name is not an active attribute in the linked
        // program.
        mPositionLoc = GLES20.glGetAttribLocation (program, "a_position");
        mTexCoordLoc =  GLES20.glGetAttribLocation (program, "a_texcoord");
        mSurfaceLoc = GLES20.glGetUniformLocation (program, "sTexture");

        // Deleting the shaders after linking is deferred by GL while they stay attached, so the
        // program keeps working.
        GLES20.glDeleteShader (vertexShader);
        GLES20.glDeleteShader (fragmentShader);
        return program;
    }
}
