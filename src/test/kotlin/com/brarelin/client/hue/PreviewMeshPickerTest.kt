package com.brarelin.client.hue

import com.mojang.blaze3d.systems.RenderSystem
import net.minecraft.class_4587
import net.minecraft.class_630
import org.joml.Matrix4f
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/**
 * Job C7, followed through its code: renderPreviewWidget wraps the model draw in begin/end, and in the
 * game ModelPartCuboidPickerMixin hands each cuboid with its pose to captureCuboid.
 */
class PreviewMeshPickerTest {
    // A 16-pixel cube on a 64x32 texture, and an 8-pixel one in front of its lower-left quarter.
    private val cube = class_630.class_628(0, 0, 0f, 0f, 0f, 16f, 16f, 16f, 0f, 0f, 0f, false, 64f, 32f)
    private val small = class_630.class_628(0, 0, 0f, 0f, -16f, 8f, 8f, 8f, 0f, 0f, 0f, false, 64f, 32f)

    @BeforeEach fun identity() {
        RenderSystem.setProjectionMatrix(Matrix4f())
        RenderSystem.setModelViewMatrix(Matrix4f())
        PreviewMeshPicker.reset()
        PreviewMeshPicker.setTextureAlpha(null, 0, 0)
    }

    /** One preview frame of a 200x200 GUI drawing [cuboids] in a part pivoted at (-8, -8, [z]). */
    private fun frame(vararg cuboids: class_630.class_628, z: Float = 0f, texW: Int = 64) {
        val part = class_630(cuboids.toList(), emptyMap()).apply { field_3657 = -8f; field_3656 = -8f; field_3655 = z }
        PreviewMeshPicker.begin(200, 200, texW, 32)
        val matrices = class_4587().also(part::method_22703)
        for (c in cuboids) PreviewMeshPicker.captureCuboid(c, matrices.method_23760())
        PreviewMeshPicker.end()
    }

    @Test fun `C7 a captured preview render is picked under the cursor`() {
        frame(cube)
        assertEquals(6, PreviewMeshPicker.faceCount())
        // NDC -0.5..0.5 on a 200 px GUI, y flipped.
        assertEquals("50,50-150,150", PreviewMeshPicker.bounds())
        // The front face (depth 0) maps u 16..32, v 16..32 of the texture; its bottom-left corner is at (50, 150).
        assertArrayEquals(intArrayOf(24, 24), PreviewMeshPicker.pick(104.0, 96.0))
        assertArrayEquals(intArrayOf(17, 17), PreviewMeshPicker.pick(60.0, 140.0))
        assertNull(PreviewMeshPicker.pick(20.0, 20.0))
    }

    @Test fun `nearest paintable texel wins, transparent texels let the face behind show`() {
        frame(cube)
        val alpha = ByteArray(64 * 32) { -1 }.also { it[24 * 64 + 24] = 0 }
        PreviewMeshPicker.setTextureAlpha(alpha, 64, 32)
        // The back face maps u 64..48 left to right.
        assertArrayEquals(intArrayOf(55, 24), PreviewMeshPicker.pick(104.0, 96.0))
        assertEquals(1, PreviewMeshPicker.transparentSkipCount())
        // An alpha mask of another size is not used.
        PreviewMeshPicker.setTextureAlpha(alpha, 32, 64)
        assertArrayEquals(intArrayOf(24, 24), PreviewMeshPicker.pick(104.0, 96.0))
    }

    @Test fun `a miss searches up to 2 px around, nearest offset first`() {
        frame(cube)
        assertNull(PreviewMeshPicker.pickExact(151.5, 97.0))
        assertArrayEquals(intArrayOf(31, 24), PreviewMeshPicker.pick(151.5, 97.0)) // found 2 px left
        assertArrayEquals(intArrayOf(16, 24), PreviewMeshPicker.pick(49.2, 97.0))  // found 1 px right
        assertNull(PreviewMeshPicker.pick(152.6, 97.0))
    }

    @Test fun `part picks respect what covers them, part masks mark face uv boxes`() {
        frame(cube, small)
        val big = System.identityHashCode(cube)
        val front = System.identityHashCode(small)
        assertEquals(front, PreviewMeshPicker.pickPart(60.0, 140.0)!![2])
        assertNull(PreviewMeshPicker.pickExactOnPart(60.0, 140.0, big))
        assertArrayEquals(intArrayOf(30, 17), PreviewMeshPicker.pickExactOnPart(140.0, 140.0, big))
        assertNull(PreviewMeshPicker.pickExactOnPart(140.0, 140.0, 0))
        // The small cube's box layout: rows 0..7 at u 8..23, rows 8..15 at u 0..31.
        val mask = PreviewMeshPicker.partTextureMask(front)
        assertEquals(8 * 16 + 8 * 32, mask.count { it })
        assertEquals(listOf(false, true, true, false), listOf(mask[0], mask[8], mask[8 * 64], mask[16 * 64]))
        assertEquals(0, PreviewMeshPicker.partTextureMask(0).count { it })
    }

    @Test fun `perspective keeps faces in front of the camera only, capture only between begin and end`() {
        RenderSystem.setProjectionMatrix(Matrix4f().setPerspective(Math.toRadians(60.0).toFloat(), 1f, 0.1f, 100f))
        frame(cube, z = -48f)                  // z -3..-2: in view, the face at -2 is nearest
        assertArrayEquals(intArrayOf(55, 24), PreviewMeshPicker.pick(104.0, 96.0))
        frame(cube, z = 32f)                   // behind the camera
        assertEquals(listOf(0, 0), listOf(PreviewMeshPicker.faceCount(), PreviewMeshPicker.geometryErrorCount()))

        frame(cube, z = -48f)
        PreviewMeshPicker.captureCuboid(small, class_4587().method_23760()) // outside begin/end
        PreviewMeshPicker.end()                                             // end without begin keeps the faces
        assertEquals(6, PreviewMeshPicker.faceCount())
        PreviewMeshPicker.begin(200, 200, 64, 32)
        assertEquals(0, PreviewMeshPicker.faceCount())                      // begin drops them at once
        frame(cube, texW = 0)                                               // no texture size: nothing captured
        assertEquals(0, PreviewMeshPicker.cuboidRenderCount())
    }
}
