/* UsbBotDev's native part: clears the halt (stall) on one endpoint of a usbfs file descriptor. */
#include <jni.h>
#include <sys/ioctl.h>
#include <linux/usbdevice_fs.h>

JNIEXPORT jint JNICALL
Java_jp_co_calvero_filesystem_UsbBotDev_nativeClearHalt(JNIEnv *env, jclass cls, jint fd, jint address)
{
	unsigned int endpoint = (unsigned int) address;
	return ioctl(fd, USBDEVFS_CLEAR_HALT, &endpoint);
}
