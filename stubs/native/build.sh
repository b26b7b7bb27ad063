#!/bin/sh
# Stand-in build step for the maker's native licensing library: compiles JNILicensing.c into the classpath folder NativeLoader reads.
# Usage: build.sh <java.home> <os.name> <os.arch> <outputDirectory>  (Maven passes its JVM's values, which NativeCheck also reads)
set -e
java_home=$1
os=$(echo "$2" | tr '[:upper:]' '[:lower:]')
arch=$(echo "$3" | tr '[:upper:]' '[:lower:]')
out=$4

# NativeCheck: "win" -> Windows, "nux" -> Linux, else Other; JNALicensing loads JNILicensing only on Linux and Windows.
case "$os" in
	*win*) echo "build.sh: JNILicensing is built on Linux only, skipped on $2"; exit 0 ;;
	*nux*) os_dir=Linux ;;
	*) echo "build.sh: JNILicensing is not loaded on $2, skipped"; exit 0 ;;
esac
# NativeCheck: "i386" -> x86, "amd64" -> amd64, else Other (e.g. aarch64).
case "$arch" in
	*i386*) arch_dir=x86 ;;
	*amd64*) arch_dir=amd64 ;;
	*) arch_dir=Other ;;
esac

dir="$out/lib/$os_dir/$arch_dir"
mkdir -p "$dir"
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
	-o "$dir/libJNILicensing.so" "$(dirname "$0")/JNILicensing.c"
echo "build.sh: built $dir/libJNILicensing.so"
