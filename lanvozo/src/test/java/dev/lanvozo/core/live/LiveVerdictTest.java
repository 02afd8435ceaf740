/* The live verdict rules and attribution, on the example mods of the test game. */
package dev.lanvozo.core.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lanvozo.LanvoZo;
import dev.lanvozo.core.graph.ModInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import standin.game.Game;

/**
 * A verdict is a list of reasons, and an empty list means nothing blocks a live switch.
 */
class LiveVerdictTest {
    @BeforeAll
    static void boot() {
        Game.boot();
    }

    @Test
    void mixinFreeModCanSwitchLive() {
        // analyze returns the reasons found in the mod itself.
        assertEquals(List.of(), LiveSwitcher.analyze(LanvoZo.fallback().graph().get("hudmod")));
    }

    @Test
    void contentAndAgentReasons() {
        assertEquals(List.of("adds game content: item contentmod:ruby"), LiveSwitcher.verdict("contentmod", true));
        // The boolean changes mixinmod's result: with false the verdict cites the missing agent,
        // with true it is empty.
        assertEquals(List.of("agent not loaded"), LiveSwitcher.verdict("mixinmod", false));
        assertEquals(List.of(), LiveSwitcher.verdict("mixinmod", true));
    }

    @Test
    void notLoadedJarWithMixinsNeedsARestart() {
        Path jar = Path.of("../stubs/mods/target/extra/dropmixin-1.0.0.jar").toAbsolutePath();
        // A mod described only by its jar path. analyze reads the jar and finds mixins.
        ModInfo mod = new ModInfo("dropmixin", "Drop Mixin", "1.0.0", "", false, ModInfo.Source.MODS, jar, null,
                false, true, List.of());
        assertEquals(List.of("uses mixins"), LiveSwitcher.analyze(mod));
    }

    @Test
    void overwriteAndOtherInjectorsAreReported() {
        // ASM builds an abstract mixin class in memory: a Mixin annotation targeting Connection,
        // plus four annotated methods. Flag 0 computes no frames, which needs none because no
        // method has code.
        ClassWriter w = new ClassWriter(0);
        w.visit(Opcodes.V17, Opcodes.ACC_ABSTRACT, "x/TestMixin", null, "java/lang/Object", null);
        AnnotationVisitor mixin = w.visitAnnotation("Lorg/spongepowered/asm/mixin/Mixin;", false);
        array(mixin, "targets", "net/minecraft/network/Connection");
        mixin.visitEnd();
        method(w, "replaced", "Lorg/spongepowered/asm/mixin/Overwrite;", null);
        method(w, "redirected", "Lorg/spongepowered/asm/mixin/injection/Redirect;", "tick");
        method(w, "built", "Lorg/spongepowered/asm/mixin/injection/Inject;", "<init>");
        method(w, "plain", "Lorg/spongepowered/asm/mixin/injection/Inject;", "tick");
        Set<String> targets = new HashSet<>();
        List<String> problems = new ArrayList<>();
        // Targets come back in dotted form. Problems follow method order: Overwrite, Redirect as
        // unsupported, then Inject into <init>. The plain Inject on tick adds no problem.
        LiveSwitcher.readMixin("x.TestMixin", w.toByteArray(), targets, problems);

        assertEquals(Set.of("net.minecraft.network.Connection"), targets);
        assertEquals(3, problems.size(), problems.toString());
        assertTrue(problems.get(0).contains("@Overwrite"));
        assertTrue(problems.get(1).startsWith("unsupported injector @Redirect"));
        assertTrue(problems.get(2).contains("objects are made (objects made while the mod is off"));
    }

    /**
     * Writes an abstract no-argument void method carrying the annotation, and sets its method
     * array when a target is given.
     */
    private static void method(ClassWriter w, String name, String annotation, String target) {
        var m = w.visitMethod(Opcodes.ACC_ABSTRACT, name, "()V", null, null);
        AnnotationVisitor a = m.visitAnnotation(annotation, false);
        if (target != null) {
            array(a, "method", target);
        }
        a.visitEnd();
        m.visitEnd();
    }

    /**
     * Writes a one-element array attribute, the form the targets and method values take here.
     */
    private static void array(AnnotationVisitor a, String name, String value) {
        AnnotationVisitor values = a.visitArray(name);
        values.visit(null, value);
        values.visitEnd();
    }

    @Test
    void attribution() throws Exception {
        // Only JDK frames (and LanvoZo's, which are skipped) on a pool thread.
        assertNull(CompletableFuture.supplyAsync(ModAttribution::callerMod).get());
        // hudmod's main class maps to hudmod, while String and LanvoZo's own LiveSwitcher map to
        // null.
        assertEquals("hudmod", ModAttribution.modOf(Class.forName("standin.mods.hudmod.HudMod")));
        assertNull(ModAttribution.modOf(String.class));
        assertNull(ModAttribution.modOf(LiveSwitcher.class));
    }
}
