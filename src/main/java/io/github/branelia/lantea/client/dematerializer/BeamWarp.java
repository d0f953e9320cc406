package io.github.branelia.lantea.client.dematerializer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import io.github.branelia.lantea.core.dematerializer.BeamCone;
import io.github.branelia.lantea.core.util.DrawClock;
import io.github.branelia.lantea.dematerializer.BeamShown;
import io.github.branelia.lantea.integration.iris.ShaderPacks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;

/**
 * The dematerializer's ripple: a shell around each lit beam drawn with the
 * {@code dematerializer_warp} shader.
 *
 * <p>The main color buffer is copied first so the ripple can sample what
 * is really behind the beam.
 */
public final class BeamWarp {
	private static final int SIDES = 32;
	private static final int RINGS = 24;

	private static ShaderInstance shader;
	private static TextureTarget copy;

	private BeamWarp() {
	}

	static void registerShaders(RegisterShadersEvent event) {
		// Cleared first so a failed reload leaves no stale shader, and draw then returns early.
		shader = null;
		try {
			event.registerShader(
				new ShaderInstance(event.getResourceProvider(),
					ResourceLocation.fromNamespaceAndPath("lantea", "dematerializer_warp"),
					DefaultVertexFormat.POSITION_COLOR),
				instance -> shader = instance);
		} catch (IOException | RuntimeException failure) {
			LogUtils.getLogger().warn(
				"The dematerializer's ripple shader could not be loaded; beams are drawn without it",
				failure);
		}
	}

	static void draw(PoseStack pose, Vec3 camera, float partial) {
		// Read once so the shader cannot change between the check and its use.
		var warp = shader;
		var minecraft = Minecraft.getInstance();
		// No ripple while a shader pack is in use.
		if (warp == null || minecraft.level == null || ShaderPacks.inUse()) return;
		var beams = new ArrayList<BeamShown>();
		for (var be : BeamView.all()) {
			if (be.beamGone() || be.beamLevel() != minecraft.level || !BeamView.of(be).lit()) continue;
			// Only beams within 160 blocks of the camera (squared distance below 25600) are drawn.
			if (be.beamOrigin().getCenter().distanceToSqr(camera) < 160 * 160) beams.add(be);
		}
		if (beams.isEmpty()) return;

		// Copy the main color buffer so the shader can sample it.
		var main = minecraft.getMainRenderTarget();
		// Created lazily and resized with the main target, so the blit copies it pixel for pixel.
		if (copy == null) copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
		else if (copy.width != main.width || copy.height != main.height)
			copy.resize(main.width, main.height, Minecraft.ON_OSX);
		// GL_READ_FRAMEBUFFER, GL_DRAW_FRAMEBUFFER
		GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
		GlStateManager._glBindFramebuffer(36009, copy.frameBufferId);
		// GL_COLOR_BUFFER_BIT, GL_NEAREST
		GlStateManager._glBlitFrameBuffer(
			0, 0, main.width, main.height, 0, 0, copy.width, copy.height,
			16384, 9728);
		// Draws return to the main target. The copy is only sampled, never drawn into, while the
		// shell reads it.
		main.bindWrite(false);

		warp.safeGetUniform("ScreenSize").set(main.width, main.height);
		warp.safeGetUniform("Time").set(DrawClock.seconds(minecraft.level.getGameTime(), partial));
		RenderSystem.setShader(() -> warp);
		RenderSystem.setShaderTexture(0, copy.getColorTextureId());
		RenderSystem.enableDepthTest();
		// The shell writes no depth.
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();

		var matrix = pose.last().pose();
		var builder = Tesselator.getInstance().begin(
			VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
		for (var be : beams)
			shells(builder, matrix, be, camera, partial, (double) minecraft.level.getGameTime() + partial);
		var mesh = builder.build();
		// build gives null when no vertex was added, for example when every reach is zero.
		if (mesh != null) BufferUploader.drawWithShader(mesh);

		// Restores the cull, blend and depth-mask state changed above.
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
		RenderSystem.depthMask(true);
	}

	/** One shell per run of the beam's light. */
	private static void shells(
		BufferBuilder out, Matrix4f matrix, BeamShown be, Vec3 camera, float partial, double time) {
		var reach = be.shownReach();
		// A beam with no reach gets no shell.
		if (reach.farthest() <= 0) return;
		var origin = be.beamCorner(partial).subtract(camera);
		for (var flow : BeamView.of(be).light(be, time, partial).runs())
			shell(out, matrix, be, reach, origin, flow, be.beamThroat(partial));
	}

	/**
	 * The tube from the run's tail to its head, in camera-relative space,
	 * its alpha carrying the ripple strength.
	 */
	private static void shell(
		BufferBuilder out, Matrix4f matrix, BeamShown be, BeamCone.Reach reach,
		Vec3 origin, BeamView.Flow flow, double above) {
		BeamCone.Face face = be.beamFace();
		BeamTube.draw(face, reach, 1.0, SIDES, RINGS,
			above + flow.tail(), above + flow.head(), above, (p, n, along, angle, end) -> {
			var look = origin.add(p);
			// 1 when the surface is seen head-on and 0 at grazing angles. A vertex at the camera
			// itself is treated as head-on to avoid normalizing a near-zero vector.
			var facing = look.lengthSqr() < 1e-6 ? 1 : Math.abs(n.dot(look.normalize()));
			// strongest where the shell is seen at a slant
			var bend = Math.min(1, 2.2 * facing) * (0.5 + 0.5 * (1 - facing));
			// fade in over the first 1.5 blocks
			var ramp = Math.min(1, along / 1.5);
			// 96 blocks is the cutoff between the two fades.
			if (end >= 96.0) {
				// a far end: fade out over the last part of the length
				ramp *= Math.max(0, Math.min(1, (1 - along / end) / 0.35));
			} else {
				// a near end: ease out smoothly just before it
				var k = Math.max(0, Math.min(1, (end - along) / 1.2));
				ramp *= k * k * (3 - 2 * k);
			}
			var alpha = (int) Math.max(0, Math.min(255, 255 * bend * ramp * flow.at(along)));
			// red carries the distance along the beam
			out.addVertex(matrix, (float) look.x, (float) look.y, (float) look.z)
				.setColor(Math.clamp((int) (along * 4), 0, 255), 0xFF, 0xFF, alpha);
		});
	}
}
