/*
 * Sets the current process's AppUserModelID and replaces a window's big and small icons through
 * JNA bindings to user32, gdi32 and shell32. setIcons finds the window by exact title, loads each
 * classpath image, stretches it to 48x48 or 16x16 with resizeImage, and turns it into an icon
 * handle with buildHIcon, which copies the pixels into a top-down 32-bit DIB section before
 * calling CreateIconIndirect. The window must already exist with its final title when setIcons
 * runs. Failures are printed and swallowed, and both public methods return nothing.
 */
package com.zalronix.platform.windows;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef.HBITMAP;
import com.sun.jna.platform.win32.WinDef.HDC;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class WindowsTaskbarHelper {

    private WindowsTaskbarHelper() {}

    /**
     * Message sent to the window to install an icon; its wParam selects the slot through ICON_BIG
     * or ICON_SMALL below.
     */
    private static final int WM_SETICON = 0x0080;
    private static final int ICON_BIG   = 1;
    private static final int ICON_SMALL = 0;

    /**
     * The native library is loaded once, when the interface is first used. The A-suffixed
     * functions take Java Strings as ANSI text. CreateIconIndirect returns the raw handle as a
     * long so it can go straight into SendMessageA's lParam.
     */
    interface User32Ex extends Library {
        User32Ex INSTANCE = Native.load("user32", User32Ex.class);
        HWND FindWindowA(String lpClassName, String lpWindowName);
        long SendMessageA(HWND hWnd, int msg, long wParam, long lParam);
        HDC GetDC(HWND hWnd);
        int  ReleaseDC(HWND hWnd, HDC hdc);
        long CreateIconIndirect(ICONINFO pIconInfo);
    }

    /**
     * Creates and deletes the bitmaps used while building an icon.
     */
    interface Gdi32Ex extends Library {
        Gdi32Ex INSTANCE = Native.load("gdi32", Gdi32Ex.class);
        HBITMAP CreateDIBSection(HDC hdc, BITMAPINFOHEADER bmi, int usage,
                                 PointerByReference ppvBits, Pointer hSection, int offset);
        HBITMAP CreateBitmap(int w, int h, int planes, int bitsPerPixel, Pointer lpBits);
        boolean DeleteObject(Pointer hObject);
    }

    /**
     * The function takes a wide string, hence the WString argument.
     */
    interface Shell32Ex extends Library {
        Shell32Ex INSTANCE = Native.load("shell32", Shell32Ex.class);
        long SetCurrentProcessExplicitAppUserModelID(WString appID);
    }

    /**
     * Mirrors the native header, so field order and widths must not change: nine ints and two
     * shorts give 9*4 + 2*2 = 40 bytes, the value biSize declares. The defaults describe one
     * plane, 32 bits per pixel and no compression, and callers set width and height.
     */
    @Structure.FieldOrder({
            "biSize", "biWidth", "biHeight", "biPlanes", "biBitCount",
            "biCompression", "biSizeImage", "biXPelsPerMeter", "biYPelsPerMeter",
            "biClrUsed", "biClrImportant"
    })
    public static class BITMAPINFOHEADER extends Structure {
        public int biSize            = 40;
        public int biWidth           ;
        public int biHeight          ;
        public short biPlanes        = 1;
        public short biBitCount      = 32;
        public int biCompression     = 0;
        public int biSizeImage       = 0;
        public int biXPelsPerMeter   = 0;
        public int biYPelsPerMeter   = 0;
        public int biClrUsed         = 0;
        public int biClrImportant    = 0;
    }

    /**
     * Native icon description. fIcon true marks an icon rather than a cursor, so the hotspot
     * fields go unused. Both bitmap handles must be set before CreateIconIndirect.
     */
    @Structure.FieldOrder({"fIcon", "xHotspot", "yHotspot", "hbmMask", "hbmColor"})
    public static class ICONINFO extends Structure {
        public boolean fIcon  = true;
        public int xHotspot   = 0;
        public int yHotspot   = 0;
        public HBITMAP hbmMask;
        public HBITMAP hbmColor;
    }

    /**
     * Applies the ID to the whole current process. The confirmation prints whenever the native
     * call returns without throwing, whatever value it returns.
     */
    public static void setAppUserModelID(String appUserModelId) {
        try {
            Shell32Ex.INSTANCE.SetCurrentProcessExplicitAppUserModelID(new WString(appUserModelId));
            System.out.println("✅ AppUserModelID set: " + appUserModelId);
        } catch (Exception e) {
            System.err.println("⚠️ AppUserModelID failed: " + e.getMessage());
        }
    }

    public static void setIcons(String windowTitle, String bigIconPath, String smallIconPath) {
        try {
            // A null class name makes the lookup match on title alone, so the title must equal the
            // window's current text exactly.
            HWND hwnd = User32Ex.INSTANCE.FindWindowA(null, windowTitle);
            if (hwnd == null) {
                System.out.println("⚠️ HWND not found for: \"" + windowTitle + "\"");
                return;
            }

            if (bigIconPath != null) {
                // A path starting with '/' resolves from the classpath root and any other path
                // relative to this class's package. A missing resource gives null, and this icon
                // is then skipped without a message.
                try (InputStream is = WindowsTaskbarHelper.class.getResourceAsStream(bigIconPath)) {
                    if (is != null) {
                        // ImageIO.read returns null when no installed reader handles the format,
                        // which also skips this icon.
                        BufferedImage img = ImageIO.read(is);
                        if (img != null) {
                            img = resizeImage(img, 48, 48);
                            long hIcon = buildHIcon(img);
                            // A zero handle means buildHIcon failed and has already logged it.
                            if (hIcon != 0) User32Ex.INSTANCE.SendMessageA(hwnd, WM_SETICON, ICON_BIG, hIcon);
                        }
                    }
                }
            }

            if (smallIconPath != null) {
                try (InputStream is = WindowsTaskbarHelper.class.getResourceAsStream(smallIconPath)) {
                    if (is != null) {
                        BufferedImage img = ImageIO.read(is);
                        if (img != null) {
                            // Same steps as the big icon, at 16x16; a failure here leaves any big
                            // icon already sent in place.
                            img = resizeImage(img, 16, 16);
                            long hIcon = buildHIcon(img);
                            if (hIcon != 0) User32Ex.INSTANCE.SendMessageA(hwnd, WM_SETICON, ICON_SMALL, hIcon);
                        }
                    }
                }
            }

            // Printed even when either icon was skipped for a missing resource or an unreadable
            // image.
            System.out.println("✅ Windows Taskbar icons applied");
        } catch (Exception e) {
            System.err.println("⚠️ setIcons failed: " + e.getMessage());
        }
    }

    /**
     * Stretches to exactly w by h without keeping the aspect ratio. For example, a 64x32 source
     * becomes 48x48 with its width scaled by 0.75 and its height by 1.5. The ARGB target keeps
     * source transparency in the alpha bytes that buildHIcon copies.
     */
    private static BufferedImage resizeImage(BufferedImage src, int w, int h) {
        BufferedImage resized = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = resized.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.drawImage(src, 0, 0, w, h, null);
        g2d.dispose();
        return resized;
    }

    private static long buildHIcon(BufferedImage img) {
        try {
            int w = img.getWidth();
            int h = img.getHeight();

            // Reads packed ARGB ints row by row with scanline stride w, so index y*w + x holds
            // pixel (x, y).
            int[] argbPixels = img.getRGB(0, 0, w, h, null, 0, w);
            byte[] bgra = new byte[argbPixels.length * 4];
            // Splits each int into bytes in B, G, R, A order, the little-endian layout of a 32-bit
            // DIB. For example, 0x80FF2010 becomes 0x10, 0x20, 0xFF, 0x80. A 48x48 image gives
            // 2304 pixels and 9216 bytes.
            for (int i = 0; i < argbPixels.length; i++) {
                int argb = argbPixels[i];
                bgra[i * 4]     = (byte)(argb & 0xFF);
                bgra[i * 4 + 1] = (byte)((argb >> 8)  & 0xFF);
                bgra[i * 4 + 2] = (byte)((argb >> 16) & 0xFF);
                bgra[i * 4 + 3] = (byte)((argb >> 24) & 0xFF);
            }

            BITMAPINFOHEADER bmi = new BITMAPINFOHEADER();
            bmi.biWidth    = w;
            // A negative height makes the DIB top-down, so array row 0 is the top row, matching
            // getRGB's order; a positive height would flip the icon vertically.
            bmi.biHeight   = -h;
            bmi.biBitCount = 32;

            // The screen DC obtained from a null window is used only by CreateDIBSection and is
            // released right after. The section's pixel memory stays valid while the bitmap
            // exists.
            HDC hdc = User32Ex.INSTANCE.GetDC(null);
            PointerByReference ppvBits = new PointerByReference();
            HBITMAP hbmColor = Gdi32Ex.INSTANCE.CreateDIBSection(hdc, bmi, 0, ppvBits, null, 0);
            User32Ex.INSTANCE.ReleaseDC(null, hdc);

            if (hbmColor == null) return 0;

            Pointer bitsPtr = ppvBits.getValue();
            // Copies all w*h*4 bytes into the section memory, which has to happen before
            // CreateIconIndirect reads the bitmap.
            bitsPtr.write(0, bgra, 0, bgra.length);

            // The mask is w by h, one plane at one bit per pixel, created with no initial bits.
            HBITMAP hbmMask = Gdi32Ex.INSTANCE.CreateBitmap(w, h, 1, 1, null);

            ICONINFO iconInfo = new ICONINFO();
            iconInfo.fIcon     = true;
            iconInfo.hbmColor  = hbmColor;
            iconInfo.hbmMask   = hbmMask;

            // CreateIconIndirect builds the icon from copies of the bitmaps, so both are deleted
            // right after. The returned handle, 0 on failure, is what setIcons sends.
            long hIcon = User32Ex.INSTANCE.CreateIconIndirect(iconInfo);

            Gdi32Ex.INSTANCE.DeleteObject(hbmColor.getPointer());
            Gdi32Ex.INSTANCE.DeleteObject(hbmMask.getPointer());

            return hIcon;
        } catch (Exception e) {
            System.err.println("⚠️ buildHIcon failed: " + e.getMessage());
            return 0;
        }
    }
}
