#!/usr/bin/env python3
"""Build step for the Maven build (pom.xml), in place of the Android Gradle plugin.

1. Puts the classes of every AAR in AAR_DIR (copied there by maven-dependency-plugin) into
   CLASSES_DIR: Maven puts no AAR on a class path.
2. Runs Debian's aapt on the app's manifest, res/ and assets/, with the resources of the AARs named
   in RES_AARS merged in (their code reads their own R): writes R.java for the app and those
   libraries into R_DIR and the resource APK that Robolectric reads to APK.
3. Writes com/android/tools/test_config.properties, which tells Robolectric where they are.

usage: android_build.py AAR_DIR CLASSES_DIR R_DIR APK FRAMEWORK_RES RES_AARS(comma-separated)
"""
import glob, io, os, re, subprocess, sys, zipfile

aar_dir, classes_dir, r_dir, apk, framework_res, res_aars = sys.argv[1:7]
build_dir = os.path.dirname(os.path.abspath(apk))
res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
    name = re.sub(r"-[0-9][^-]*(-[a-z]+[0-9]*)?\.aar$", "", os.path.basename(aar))
    with zipfile.ZipFile(aar) as z:
        if "classes.jar" in z.namelist():
            jar = zipfile.ZipFile(io.BytesIO(z.read("classes.jar")))
            jar.extractall(classes_dir, [n for n in jar.namelist() if n != "META-INF/MANIFEST.MF"])
        if name in res_aars.split(","):
            out = os.path.join(build_dir, "aar-res", name)
            z.extractall(out, [n for n in z.namelist() if n.startswith("res/")])
            res_dirs.append(os.path.join(out, "res"))
            packages.append(re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode())

# Debian's framework-res is Android 10's: it has no "microphone" service type, so aapt gets a copy
# of the manifest without it. Robolectric reads the manifest itself.
manifest = open("src/main/AndroidManifest.xml").read()
aapt_manifest = os.path.join(build_dir, "aapt", "AndroidManifest.xml")
os.makedirs(os.path.dirname(aapt_manifest), exist_ok=True)
open(aapt_manifest, "w").write(manifest.replace('android:foregroundServiceType="microphone"', ""))

os.makedirs(r_dir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", aapt_manifest, "-S", "src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
cmd += ["-A", "src/main/assets", "-I", framework_res, "-J", r_dir, "-F", apk]
subprocess.run(cmd, check=True)

root = os.getcwd()
config_dir = os.path.join(classes_dir, "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={root}/src/main/AndroidManifest.xml\n"
            f"android_merged_assets={root}/src/main/assets\n"
            f"android_resource_apk={os.path.abspath(apk)}\n"
            "android_custom_package=com.zaldarel.app\n")
