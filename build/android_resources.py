#!/usr/bin/env python3
"""Android part of the Maven build, run in generate-sources.

Maven puts no AAR on a class path and has no resource compiler, so this script:
- unpacks each library AAR (copied to target/aar and target/aar-test by maven-dependency-plugin):
  its classes.jar and libs/*.jar into target/classes (target/test-classes for test AARs), its res/
  into target/aar-res with the rewrites that Debian's aapt 1 needs;
- merges the libraries' manifest entries into src/main/AndroidManifest.xml (Firebase finds its
  components there), fills ${applicationId} and drops tools: attributes;
- runs aapt, which writes the R classes and the resources .apk;
- writes com/android/tools/test_config.properties, from which Robolectric reads the manifest and
  the .apk.
Usage: android_resources.py <project dir> <framework-res.apk>
"""
import io
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
NAME = "{%s}name" % ANDROID
# The R class of this package is in src/main/java with its own ids and is not generated again.
OWN_R = {"com.google.android.gms.maps"}

base, framework = sys.argv[1], sys.argv[2]
target = os.path.join(base, "target")
res_out = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def unpack_jar(jar_bytes, dest):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as jar:
        for entry in jar.namelist():
            if not entry.endswith("/") and not entry.upper().startswith("META-INF/"):
                jar.extract(entry, dest)


def rewrite_values(path):
    text = open(path, encoding="utf-8").read()
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    new = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", new)
    new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", new)
    new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    if new != text:
        open(path, "w", encoding="utf-8").write(new)


def strip_tools(element):
    for node in element.iter():
        for key in [k for k in node.attrib if k.startswith("{%s}" % TOOLS)]:
            del node.attrib[key]


def merge_manifest(app, library):
    app_application = app.find("application")
    for tag in ("permission", "uses-permission"):
        known = {e.get(NAME) for e in app.findall(tag)}
        for element in library.findall(tag):
            if element.get(NAME) not in known:
                app.insert(list(app).index(app_application), element)
                known.add(element.get(NAME))
    lib_application = library.find("application")
    if lib_application is None:
        return
    for key, value in lib_application.attrib.items():
        if key.startswith("{%s}" % ANDROID):
            app_application.attrib.setdefault(key, value)
    for element in lib_application:
        same = [e for e in app_application if e.tag == element.tag and e.get(NAME) == element.get(NAME)]
        if not same:
            app_application.append(element)
        else:
            names = {e.get(NAME) for e in same[0]}
            same[0].extend(e for e in element if e.tag != "meta-data" or e.get(NAME) not in names)


def main():
    shutil.rmtree(res_out, ignore_errors=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    app = ET.parse(os.path.join(base, "src", "main", "AndroidManifest.xml")).getroot()
    package = app.get("package")
    res_dirs, extra_packages = [], []
    for folder, classes in (("aar", "classes"), ("aar-test", "test-classes")):
        aar_dir = os.path.join(target, folder)
        for aar_name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
            with zipfile.ZipFile(os.path.join(aar_dir, aar_name)) as aar:
                names = aar.namelist()
                for jar in [n for n in names if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]:
                    unpack_jar(aar.read(jar), os.path.join(target, classes))
                manifest = ET.fromstring(aar.read("AndroidManifest.xml").decode("utf-8"))
                lib_package = manifest.get("package")
                if folder == "aar":
                    strip_tools(manifest)
                    merge_manifest(app, manifest)
                res_files = [n for n in names if n.startswith("res/") and not n.endswith("/")]
                if not res_files:
                    continue
                dest = os.path.join(res_out, aar_name[:-4])
                for entry in res_files:
                    aar.extract(entry, dest)
                    if re.match(r"res/values[^/]*/[^/]+\.xml$", entry):
                        rewrite_values(os.path.join(dest, entry))
                res_dirs.append(os.path.join(dest, "res"))
                r_txt = aar.read("R.txt").decode("utf-8") if "R.txt" in names else ""
                if r_txt.strip() and lib_package not in OWN_R and lib_package not in extra_packages:
                    extra_packages.append(lib_package)
    merged = ET.tostring(app, encoding="unicode").replace("${applicationId}", package)
    merged_path = os.path.join(target, "AndroidManifest.xml")
    open(merged_path, "w", encoding="utf-8").write(merged)
    apk = os.path.join(target, "resources.apk")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged_path,
               "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        command += ["-S", res]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        command += ["-A", assets]
    command += ["-I", framework, "-J", gen, "--extra-packages", ":".join(extra_packages), "-F", apk]
    subprocess.run(command, check=True)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                  % (merged_path, apk, package))


main()
