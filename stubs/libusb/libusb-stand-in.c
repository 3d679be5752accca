/*
 * Stand-in for the native libusb-1.0 library (libusb-1.0.so) with a CU plugged in over USB, for a
 * machine without a USB bus. It is NOT libusb: it holds only the functions that
 * com.ixnorel.common.libusb.Libusb binds through JNA (Native.register("usb-1.0")), and it presents
 * two devices, each with configuration 1, interface 0, bulk endpoints 0x02 OUT and 0x82 IN: the CU
 * (vendor 0x1FC9, product 0x7701, bus 1, address 2: "USB bus 1:2") and the production test fixture
 * (vendor 0x1FC9, product 0x7702, bus 1, address 3), whose transfers go the same way to the fixture
 * stand-in (stubs/fixture) at USB_FIXTURE_TCP=host[:port], default 127.0.0.1:52010.
 *
 * The CU's bulk transfers are carried over TCP to the CU stand-in (stubs/cu), which answers over
 * USB as it does over Ethernet (the same ComPacket framing): the bytes written to 0x02 are sent on
 * the socket as they are, and a read of 0x82 returns the bytes received from it, at most the
 * transfer's length, or LIBUSB_ERROR_TIMEOUT (-7) when nothing arrives within the timeout
 * (0 = no limit), as libusb does. The socket stands for the cable: the first libusb_open connects
 * it and libusb_close keeps it, so that what the CU sends while no handle is open waits to be read
 * (as in the device's endpoint buffer). When the CU stand-in cannot be reached or closes the
 * connection, the device is gone: LIBUSB_ERROR_NO_DEVICE (-4), and the next open connects again.
 *
 * Target: USB_CU_TCP=host[:port] (IPv4 address or name), default 127.0.0.1:52000.
 * Build:  gcc -shared -fPIC -O2 -o target/libusb-stand-in/libusb-1.0.so stubs/libusb/libusb-stand-in.c
 * Use:    java -Djna.library.path=target/libusb-stand-in ...
 */
#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define LIBUSB_SUCCESS 0
#define LIBUSB_ERROR_IO (-1)
#define LIBUSB_ERROR_INVALID_PARAM (-2)
#define LIBUSB_ERROR_NO_DEVICE (-4)
#define LIBUSB_ERROR_NOT_FOUND (-5)
#define LIBUSB_ERROR_TIMEOUT (-7)

#define CU_VENDOR 0x1FC9
#define CU_PRODUCT 0x7701
#define FIXTURE_PRODUCT 0x7702

/* struct libusb_device_descriptor, as libusb lays it out (18 bytes) */
struct libusb_device_descriptor {
	uint8_t bLength, bDescriptorType;
	uint16_t bcdUSB;
	uint8_t bDeviceClass, bDeviceSubClass, bDeviceProtocol, bMaxPacketSize0;
	uint16_t idVendor, idProduct, bcdDevice;
	uint8_t iManufacturer, iProduct, iSerialNumber, bNumConfigurations;
};

struct libusb_version {
	uint16_t major, minor, micro, nano;
	const char *rc, *describe;
};

/* A device and its "cable": socket to its stand-in, -1 while unplugged; its one handle */
struct device {
	uint16_t product;
	int address;
	const char *env, *port;
	int fd;
	pthread_mutex_t lock;
	struct { struct device *device; } handle;
};

/* The only context and devices there are; pointers to them are what the caller holds */
static struct { int unused; } s_context;
static struct device s_devices[] = {
	{ CU_PRODUCT, 2, "USB_CU_TCP", "52000", -1, PTHREAD_MUTEX_INITIALIZER, { &s_devices[0] } },
	{ FIXTURE_PRODUCT, 3, "USB_FIXTURE_TCP", "52010", -1, PTHREAD_MUTEX_INITIALIZER, { &s_devices[1] } },
};
static void *s_device_list[] = { &s_devices[0], &s_devices[1], NULL };
static const struct libusb_version s_version = { 1, 0, 26, 0, "", "stand-in: CU and test fixture over TCP" };

static struct device *device_of(void *dev)
{
	return dev == &s_devices[0] || dev == &s_devices[1] ? dev : NULL;
}

static struct device *device_of_handle(void *handle)
{
	struct device *d = handle ? ((struct device **) handle)[0] : NULL;
	return d && handle == &d->handle && device_of(d) ? d : NULL;
}

/* Connect the device's socket to its stand-in, if not connected. Caller holds its lock. */
static int cable_connect(struct device *d)
{
	const char *env = getenv(d->env);
	char host[256] = "127.0.0.1", port[16];
	int s_fd = d->fd;
	struct addrinfo hints, *res, *ai;

	snprintf(port, sizeof port, "%s", d->port);
	if (s_fd >= 0)
		return LIBUSB_SUCCESS;
	if (env && *env) {
		const char *colon = strrchr(env, ':');
		size_t n = colon ? (size_t) (colon - env) : strlen(env);
		snprintf(host, sizeof host, "%.*s", (int) (n < sizeof host ? n : sizeof host - 1), env);
		if (colon)
			snprintf(port, sizeof port, "%s", colon + 1);
	}
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, port, &hints, &res) != 0)
		return LIBUSB_ERROR_NO_DEVICE;
	for (ai = res; ai && s_fd < 0; ai = ai->ai_next) {
		int one = 1;
		s_fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
		if (s_fd < 0)
			continue;
		if (connect(s_fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			close(s_fd);
			s_fd = -1;
			continue;
		}
		setsockopt(s_fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
	}
	freeaddrinfo(res);
	d->fd = s_fd;
	return s_fd >= 0 ? LIBUSB_SUCCESS : LIBUSB_ERROR_NO_DEVICE;
}

/* The stand-in went away: unplugged. Caller holds the device's lock. */
static int cable_lost(struct device *d)
{
	if (d->fd >= 0)
		close(d->fd);
	d->fd = -1;
	return LIBUSB_ERROR_NO_DEVICE;
}

int libusb_init(void **ctx)
{
	if (ctx)
		*ctx = &s_context;
	return LIBUSB_SUCCESS;
}

void libusb_set_debug(void *ctx, int level)
{
	(void) ctx;
	(void) level;
}

const struct libusb_version *libusb_get_version(void)
{
	return &s_version;
}

/* Both devices, always listed (as plugged); the list is static, nothing to free */
long libusb_get_device_list(void *ctx, void ***list)
{
	(void) ctx;
	*list = s_device_list;
	return 2;
}

int libusb_get_device_descriptor(void *dev, struct libusb_device_descriptor *desc)
{
	struct device *d = device_of(dev);

	if (!d || !desc)
		return LIBUSB_ERROR_INVALID_PARAM;
	memset(desc, 0, sizeof *desc);
	desc->bLength = sizeof *desc;
	desc->bDescriptorType = 1;
	desc->bcdUSB = 0x0200;
	desc->bMaxPacketSize0 = 64;
	desc->idVendor = CU_VENDOR;
	desc->idProduct = d->product;
	desc->bcdDevice = 0x0100;
	desc->bNumConfigurations = 1;
	return LIBUSB_SUCCESS;
}

int libusb_open(void *dev, void **handle)
{
	struct device *d = device_of(dev);
	int r;

	if (!d || !handle)
		return LIBUSB_ERROR_INVALID_PARAM;
	pthread_mutex_lock(&d->lock);
	r = cable_connect(d);
	pthread_mutex_unlock(&d->lock);
	*handle = r == LIBUSB_SUCCESS ? &d->handle : NULL;
	return r;
}

void *libusb_open_device_with_vid_pid(void *ctx, uint16_t vendor_id, uint16_t product_id)
{
	void *handle = NULL;

	(void) ctx;
	if (vendor_id == CU_VENDOR && product_id == CU_PRODUCT)
		libusb_open(&s_devices[0], &handle);
	else if (vendor_id == CU_VENDOR && product_id == FIXTURE_PRODUCT)
		libusb_open(&s_devices[1], &handle);
	return handle;
}

int libusb_set_configuration(void *handle, int configuration)
{
	if (!device_of_handle(handle))
		return LIBUSB_ERROR_INVALID_PARAM;
	return configuration == 1 || configuration == -1 ? LIBUSB_SUCCESS : LIBUSB_ERROR_NOT_FOUND;
}

int libusb_claim_interface(void *handle, int interface_number)
{
	if (!device_of_handle(handle))
		return LIBUSB_ERROR_INVALID_PARAM;
	return interface_number == 0 ? LIBUSB_SUCCESS : LIBUSB_ERROR_NOT_FOUND;
}

/* Closing a handle leaves the cable plugged */
void libusb_close(void *handle)
{
	(void) handle;
}

int libusb_bulk_transfer(void *handle, unsigned char endpoint, unsigned char *data, int length,
		int *transferred, unsigned int timeout)
{
	struct device *d = device_of_handle(handle);
	struct pollfd pfd;
	int r = LIBUSB_SUCCESS, done = 0, s_fd;
	ssize_t n;

	if (!d || !data || length < 0)
		return LIBUSB_ERROR_INVALID_PARAM;
	if (endpoint != 0x02 && endpoint != 0x82)
		return LIBUSB_ERROR_NOT_FOUND;
	pthread_mutex_lock(&d->lock);
	s_fd = d->fd;
	if (s_fd < 0)
		r = LIBUSB_ERROR_NO_DEVICE;
	else if (length == 0)
		r = LIBUSB_SUCCESS;
	else if (endpoint == 0x02) {
		while (done < length) {
			n = send(s_fd, data + done, length - done, MSG_NOSIGNAL);
			if (n < 0 && errno == EINTR)
				continue;
			if (n <= 0) {
				r = cable_lost(d);
				break;
			}
			done += n;
		}
	} else {
		pfd.fd = s_fd;
		pfd.events = POLLIN;
		do
			n = poll(&pfd, 1, timeout ? (int) timeout : -1);
		while (n < 0 && errno == EINTR);
		if (n == 0)
			r = LIBUSB_ERROR_TIMEOUT;
		else if (n < 0 || (n = recv(s_fd, data, length, 0)) <= 0)
			r = n < 0 ? (cable_lost(d), LIBUSB_ERROR_IO) : cable_lost(d);
		else
			done = n;
	}
	pthread_mutex_unlock(&d->lock);
	if (transferred)
		*transferred = done;
	return r;
}

int libusb_get_bus_number(void *dev)
{
	return device_of(dev) ? 1 : 0;
}

int libusb_get_device_address(void *dev)
{
	struct device *d = device_of(dev);

	return d ? d->address : 0;
}
