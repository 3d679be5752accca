/*
 * Declares static native methods that JNA maps directly onto the libusb-1.0 C functions of the
 * same names, with Structure classes that mirror C structs in their FieldOrder. The static
 * initializer links every method when the class is first used, and a missing library fails there.
 * Pointer values are opaque libusb contexts, device lists, devices and handles that the caller
 * passes from one call to the next.
 */
package com.ixnorel.common.libusb;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;

/**
 * JNA binding of the native libusb-1.0 library: the functions the USB links call.
 */
public class Libusb {

	static {
		// Binds every native method of this class to the library. It throws UnsatisfiedLinkError
		// during class initialization if the library cannot be loaded.
		Native.register("usb-1.0");
	}

	/** struct libusb_device_descriptor */
	@Structure.FieldOrder({ "bLength", "bDescriptorType", "bcdUSB", "bDeviceClass", "bDeviceSubClass",
			"bDeviceProtocol", "bMaxPacketSize0", "idVendor", "idProduct", "bcdDevice", "iManufacturer",
			"iProduct", "iSerialNumber", "bNumConfigurations" })
	public static class UsbDeviceDescriptor extends Structure {
		// Java bytes and shorts are signed, so values such as idVendor above 0x7FFF read as
		// negative and need masking with 0xFF or 0xFFFF.
		public byte bLength;
		public byte bDescriptorType;
		public short bcdUSB;
		public byte bDeviceClass;
		public byte bDeviceSubClass;
		public byte bDeviceProtocol;
		public byte bMaxPacketSize0;
		public short idVendor;
		public short idProduct;
		public short bcdDevice;
		public byte iManufacturer;
		public byte iProduct;
		public byte iSerialNumber;
		public byte bNumConfigurations;
	}

	/** struct libusb_version */
	@Structure.FieldOrder({ "major", "minor", "micro", "nano", "rc", "describe" })
	public static class LibusbVersion extends Structure {
		public short major;
		public short minor;
		public short micro;
		public short nano;
		// Mapped from C char pointers; JNA reads them into Java strings.
		public String rc;
		public String describe;
	}

	/**
	 * Returns 0 on success or a negative libusb error code; the int functions below follow the
	 * same rule.
	 */
	public static native int libusb_init(PointerByReference ctx);

	public static native void libusb_set_debug(Pointer ctx, int level);

	public static native LibusbVersion libusb_get_version();

	public static native int libusb_get_device_list(Pointer ctx, PointerByReference list);

	public static native int libusb_get_device_descriptor(Pointer device, UsbDeviceDescriptor descriptor);

	public static native int libusb_open(Pointer device, PointerByReference handle);

	/**
	 * Returns null when no matching device is found or it cannot be opened.
	 */
	public static native Pointer libusb_open_device_with_vid_pid(Pointer ctx, int vendorId, int productId);

	public static native int libusb_set_configuration(Pointer handle, int configuration);

	public static native int libusb_claim_interface(Pointer handle, int interfaceNumber);

	public static native void libusb_close(Pointer handle);

	/**
	 * IN endpoints have bit 0x80 set, so they are negative as a Java byte. transferred receives
	 * the byte count actually moved, and timeout is in milliseconds, with 0 meaning no limit.
	 */
	public static native int libusb_bulk_transfer(Pointer handle, byte endpoint, ByteBuffer data, int length,
			IntByReference transferred, int timeout);

	public static native int libusb_get_bus_number(Pointer device);

	public static native int libusb_get_device_address(Pointer device);
}
