/* Stand-in for Minecraft's SystemToast: a titled message shown at the top right for its id's time; printed as "[toast] title: text". Not the real class. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
    final SystemToastId id;
    Component title;
    Component message;
    int ticksLeft;

    private SystemToast(SystemToastId id) {
        this.id = id;
    }

    /** Shows a toast, or replaces the text of the one with the same id and restarts its time. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
        System.out.println("[toast] " + title.getString() + ": " + message.getString());
        SystemToast toast = manager.find(id);
        if (toast == null) {
            toast = new SystemToast(id);
            manager.add(toast);
        }
        toast.title = title;
        toast.message = message;
        toast.ticksLeft = (int) (id.displayTime / 50);
    }

    /** Which toast a message updates, and how long it stays (ms). */
    public static final class SystemToastId {
        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}
