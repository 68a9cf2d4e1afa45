#!/usr/bin/env python3
"""Android build steps Maven can't do by itself (run by exec-maven-plugin in generate-sources).

1. Unpacks each AAR copied by maven-dependency-plugin: classes.jar and libs/*.jar into
   target/classes (test-only AARs into target/test-classes), each META-INF/*.kotlin_module
   renamed per AAR so they don't overwrite each other; res/ into target/aar-res/<aar>/ with two
   fixes for Debian's aapt v1 (aapt2's <id name=.../> rewritten, android:lStar dropped).
2. Runs aapt over the app's manifest, res and assets plus every AAR's res: R.java for the app and
   every AAR package into target/generated-sources/r, the resource APK into target/resources.ap_.
3. Writes com/android/tools/test_config.properties (read by Robolectric) into target/test-classes.
"""
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
aars_main = os.path.join(target, "aars", "main")
aars_all = os.path.join(target, "aars", "all")
res_out = os.path.join(target, "aar-res")
r_out = os.path.join(target, "generated-sources", "r")
apk = os.path.join(target, "resources.ap_")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
framework = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "ir.brilebex.app"


def fix_values(xml):
    xml = re.sub(r"<id\s+name=", '<item type="id" name=', xml)
    xml = xml.replace("</id>", "</item>")
    return re.sub(r'\s*<attr\s+name="android:lStar"\s*/>', "", xml)


def unpack(aar, classes_dir):
    name = os.path.splitext(os.path.basename(aar))[0]
    package = None
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "AndroidManifest.xml":
                package = re.search(rb'package="([^"]+)"', z.read(entry)).group(1).decode()
            elif entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    for member in jar.infolist():
                        path = member.filename
                        if member.is_dir() or path.startswith("META-INF/MANIFEST"):
                            continue
                        if path.startswith("META-INF/") and path.endswith(".kotlin_module"):
                            path = f"META-INF/{name}-{os.path.basename(path)}"
                        dest = os.path.join(classes_dir, path)
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        with open(dest, "wb") as f:
                            f.write(jar.read(member))
            elif entry.startswith("res/") and not entry.endswith("/"):
                data = z.read(entry)
                if entry.startswith("res/values") and entry.endswith(".xml"):
                    data = fix_values(data.decode("utf-8")).encode("utf-8")
                dest = os.path.join(res_out, name, entry)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(data)
    return package


def main():
    main_aars = sorted(os.listdir(aars_main))
    test_aars = sorted(set(os.listdir(aars_all)) - set(main_aars))
    shutil.rmtree(res_out, ignore_errors=True)
    packages = []
    for aar in main_aars:
        packages.append(unpack(os.path.join(aars_main, aar), os.path.join(target, "classes")))
    for aar in test_aars:
        packages.append(unpack(os.path.join(aars_all, aar), os.path.join(target, "test-classes")))

    shutil.rmtree(r_out, ignore_errors=True)
    os.makedirs(r_out)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
           "-I", framework, "-J", r_out, "-F", apk,
           "--extra-packages", ":".join(sorted(p for p in set(packages) if p and p != APP_PACKAGE))]
    for res in [os.path.join(base, "src", "main", "res")] + \
            [os.path.join(res_out, os.path.splitext(a)[0], "res") for a in main_aars + test_aars]:
        if os.path.isdir(res):
            cmd += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    subprocess.run(cmd, check=True)

    config = os.path.join(target, "test-classes", "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    with open(config, "w") as f:
        f.write(f"android_merged_manifest={manifest}\n"
                f"android_resource_apk={apk}\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()
