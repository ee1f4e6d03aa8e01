#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class path and makes
R and the resource package with Debian's aapt.

Arguments: the project folder and Maven's target folder. The AARs come from
maven-dependency-plugin (target/aars/main and target/aars/test). aapt 10 does not read some aapt2
syntax the AARs use, so their res folders are copied and rewritten first.
"""
import os, re, subprocess, sys, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zalrebex.project"
EXTRA_PACKAGES = ["com.ohho.mobi.ohhoappp"]

base, target = sys.argv[1], sys.argv[2]
gen_dir = os.path.join(target, "generated-sources", "r")
res_copies = os.path.join(target, "aar-res")


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") or (not entry.endswith("/") and not entry.startswith("META-INF/MANIFEST")):
                            jar.extract(entry, out)


def framework_names():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:(\w+/[\w.]+):", dump))


KNOWN = None


def known(kind, name):
    return f"{kind}/{name}" in KNOWN


STAND_INS = ["isolatedProcess", "vmSafeMode", "fullBackupOnly", "banner", "isGame"]
ALIASES = []  # (styleable, stand-in attribute, lacking attribute)


def stand_ins(match):
    styleable, body = match.group(1), match.group(2)
    free = [a for a in STAND_INS if f'"android:{a}"' not in body]

    def swap(m):
        if known("attr", m.group(1)):
            return m.group(0)
        stand_in = free.pop(0)
        ALIASES.append((styleable, stand_in, m.group(1)))
        return f'<attr name="android:{stand_in}"/>'
    body = re.sub(r'<attr name="android:(\w+)"\s*/>', swap, body)
    return f'<declare-styleable name="{styleable}">{body}</declare-styleable>'


def add_aliases():
    for folder, _, files in os.walk(gen_dir):
        if "R.java" not in files:
            continue
        path = os.path.join(folder, "R.java")
        text = open(path).read()
        for styleable, stand_in, lacking in set(ALIASES):
            text = re.sub(rf"(public static (?:final )?int {styleable}_android_{stand_in}\s*=\s*(\w+);)",
                          rf"\1\n        public static final int {styleable}_android_{lacking} = \2;", text)
        open(path, "w").write(text)


def rewrite_values(text, macros):
    text = re.sub(r'<macro name="[^"]*">[^<]*</macro>', "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+)%</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2%</item>', text)
    # android: attributes in styleables keep no format of their own
    text = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", text)
    # A styleable entry for an attribute that API 29's framework lacks takes the place of a
    # manifest-only attribute that no resource sets; R gets the lacking name as an alias of it.
    text = re.sub(r'<declare-styleable name="(\w+)">(.*?)</declare-styleable>', stand_ins, text, flags=re.S)
    # style items and colours that name what API 29's framework lacks
    text = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: m.group(0) if known("attr", m.group(1)) else "", text)
    text = re.sub(r"@android:(color|dimen|style|attr|drawable)/([\w.]+)",
                  lambda m: m.group(0) if known(m.group(1), m.group(2)) else
                  ("#FF808080" if m.group(1) == "color" else m.group(0)), text)
    text = re.sub(r"\?android:attr/(\w+)", lambda m: m.group(0) if known("attr", m.group(1)) else "@null", text)
    text = re.sub(r"\?android:(\w+)\b(?!/)", lambda m: m.group(0) if known("attr", m.group(1)) else "@null", text)
    return text


def rewrite_xml(text, macros):
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'\s+android:(\w+)="[^"]*"',
                  lambda m: m.group(0) if m.group(1) in ("id",) or known("attr", m.group(1)) else "", text)
    text = re.sub(r'"@id/', '"@+id/', text)
    text = re.sub(r"@android:color/(\w+)", lambda m: m.group(0) if known("color", m.group(1)) else "#FF808080", text)
    text = re.sub(r"\?android:attr/(\w+)", lambda m: m.group(0) if known("attr", m.group(1)) else "@null", text)
    return text


def copy_res(aar, name):
    out = os.path.join(res_copies, name)
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not entries:
            return None, package
        macros = {}
        for n in entries:
            if "/values" in n and n.endswith(".xml"):
                for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', z.read(n).decode()):
                    macros[m.group(1)] = m.group(2).strip()
        for n in entries:
            data = z.read(n)
            folder = n.split("/")[1]
            if n.endswith(".xml"):
                text = data.decode()
                text = rewrite_values(text, macros) if folder.startswith("values") else rewrite_xml(text, macros)
                data = text.encode()
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return os.path.join(out, "res"), package


def main():
    global KNOWN
    KNOWN = framework_names()
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_dirs, packages = [], []
    main_aars = os.path.join(target, "aars", "main")
    for aar in sorted(os.listdir(main_aars)):
        path = os.path.join(main_aars, aar)
        unpack_classes(path, classes)
        res, package = copy_res(path, aar[:-4])
        if res:
            res_dirs.append(res)
        packages.append(package)
    test_aars = os.path.join(target, "aars", "test")
    if os.path.isdir(test_aars):
        for aar in sorted(set(os.listdir(test_aars)) - set(os.listdir(main_aars))):
            unpack_classes(os.path.join(test_aars, aar), test_classes)
    os.makedirs(gen_dir, exist_ok=True)
    manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["--extra-packages", ":".join(sorted(set(packages + EXTRA_PACKAGES) - {APP_PACKAGE})),
            "-J", gen_dir, "-F", apk]
    assets = os.path.join(base, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stderr)
        sys.exit(result.returncode)
    add_aliases()
    # Robolectric without Gradle finds the manifest and the resource package through this file
    config = os.path.join(test_classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
                f"android_custom_package={APP_PACKAGE}\n")


main()
