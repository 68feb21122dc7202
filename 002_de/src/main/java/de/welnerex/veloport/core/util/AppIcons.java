package de.welnerex.veloport.core.util;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;

public final class AppIcons {
    public enum Type {VELO_PORT, INSTALLER, LOGGING, CONFIG};
    public static List<Image> getApplicationIcons(Type type) {
        Objects.requireNonNull(type, "type must not be null.");
        List<Image> images = new ArrayList<>();

        switch (type) {
            case VELO_PORT, INSTALLER, LOGGING -> {
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_minimal_16.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_minimal_24.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_32.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_48.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_64.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_128.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_icon_256.png")).getImage());
            }
            case CONFIG -> {
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_16.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_32.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_64.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_128.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_256.png")).getImage());
                images.add(new ImageIcon(AppIcons.class.getResource("/de/welnerex/veloport/core/icons/vp_config_icon_512.png")).getImage());
            }
            default -> throw new IllegalArgumentException("Invalid type");
        };

        return images;
    }
}
