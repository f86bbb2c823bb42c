/* Stand-in for the webcam natives (webcamenum) behind quarivia.webcamlister: lists the machine's
 * video devices (/dev/video*), one name a line, by the driver's name in sysfs where it has one. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>

/* writes "name\n" for each device into the array; returns the bytes written (0: no device) */
JNIEXPORT jint JNICALL Java_quarivia_webcamlister_getdevices(JNIEnv *env, jobject self, jbyteArray out)
{
	jsize cap = (*env)->GetArrayLength(env, out);
	char buf[4500], name[256], path[512];
	int len = 0;
	DIR *d = opendir("/dev");
	struct dirent *e;
	if (d == NULL)
		return 0;
	while ((e = readdir(d)) != NULL)
	{
		if (strncmp(e->d_name, "video", 5) != 0)
			continue;
		snprintf(path, sizeof path, "/sys/class/video4linux/%s/name", e->d_name);
		FILE *f = fopen(path, "r");
		if (f == NULL || fgets(name, sizeof name, f) == NULL)
			snprintf(name, sizeof name, "/dev/%s", e->d_name);
		if (f != NULL)
			fclose(f);
		name[strcspn(name, "\r\n")] = 0;
		int n = snprintf(buf + len, sizeof buf - len, "%s\n", name);
		if (n < 0 || len + n >= (int)sizeof buf || len + n > cap)
			break;
		len += n;
	}
	closedir(d);
	(*env)->SetByteArrayRegion(env, out, 0, len, (jbyte *)buf);
	return len;
}
