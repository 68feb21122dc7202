/*
 * Builds the window and taskbar icon sets for the four application kinds as a list of images
 * ordered from the smallest size to the largest. Each call to getApplicationIcons loads the PNG
 * resources from the classpath through ImageIcon and returns a new mutable list, so callers can
 * pick one size or hand the whole list to a window. Nothing is cached between calls.
 */
package de.welnerex.veloport.core.util;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;

/**
 * Helper class to load application icons.
 */
public final class AppIcons {
    
    /**
     * Selects an icon set. VELO_PORT and INSTALLER share one image family, while LOGGING and
     * CONFIG each have their own.
     */
    public static enum Type {
        VELO_PORT, INSTALLER, LOGGING, CONFIG;
    }

    /**
     * Returns the list of application icons.
     * 
     * @param type Type of application icons.
     * @return List of application icons.
     * @throws NullPointerException if type is null.
     * @throws IllegalArgumentException if type is not supported
     */
    public static List<Image> getApplicationIcons(Type type) {
        // Fails fast, because a null constant would otherwise throw from the switch without this
        // message.
        Objects.requireNonNull(type, "type must not be null.");

        // A new list is filled on every call, so the images are loaded again each time and callers
        // may change the list freely.
        List<Image> images = new ArrayList<>();

        switch (type) {
        // VELO_PORT falls through to INSTALLER, so both return the same seven images of 16, 24,
        // 32, 48, 64, 128 and 256 pixels. Used with getLast(), this gives the 256-pixel image.
        case VELO_PORT:
        case INSTALLER:
            images
                    .add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_minimal_16.png")).getImage());
            images
                    .add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_minimal_24.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_32.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_48.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_64.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_128.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_256.png")).getImage());
            break;
        case LOGGING:
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vpkonsole-logo_16.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vpkonsole-logo_24.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vpkonsole-logo_32.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vpkonsole-logo_48.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vpkonsole-logo_64.png")).getImage());
            images
                    .add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vpkonsole-logo_128.png")).getImage());
            images
                    .add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vpkonsole-logo_256.png")).getImage());
            break;
        // The config set has six images and skips 24 and 48, so it runs from 16 to 512 pixels; its
        // last element is the 512 one.
        case CONFIG:
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_16.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_32.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_64.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_128.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_256.png")).getImage());
            images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_512.png")).getImage());
            break;
        // Reached only by a constant not handled above, since all four current constants have a
        // case.
        default:
            throw new IllegalArgumentException("Invalid type");
        }

        return images;
    }

}
