#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin at generate-sources).

1. Links src/main/java, less the files named in argv[1] (pom.xml's build.leftOut), and the
   stand-ins under stubs/app into target/src-build, the source root of both compilers.
2. Unpacks each AAR that maven-dependency-plugin copied to target/aar: its classes.jar and
   libs/*.jar into target/classes, its res (rewritten into forms Debian's aapt reads) beside it.
3. Runs aapt on src/main/res with the libraries' res: the resource APK Robolectric reads, the
   app's R (final fields) and the text symbols that the libraries' R classes are written from.
4. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, 'target')
SRC = os.path.join(BASE, 'src', 'main', 'java')
STUBS = os.path.join(BASE, 'stubs', 'app')  # stand-ins for outside code the app calls
RES = os.path.join(BASE, 'src', 'main', 'res')
ASSETS = os.path.join(BASE, 'src', 'main', 'assets')
MANIFEST = os.path.join(BASE, 'src', 'main', 'AndroidManifest.xml')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
GEN = os.path.join(TARGET, 'generated-sources', 'r')
CLASSES = os.path.join(TARGET, 'classes')
AARS = os.path.join(TARGET, 'aar')
UNPACKED = os.path.join(TARGET, 'aar-unpacked')
APK = os.path.join(TARGET, 'resources.ap_')
MAX_API = 29  # the framework-res.apk that aapt reads


def link_sources(left_out):
    dest = os.path.join(TARGET, 'src-build')
    shutil.rmtree(dest, ignore_errors=True)
    missing = left_out - {os.path.relpath(os.path.join(d, f), SRC)
                          for d, _, fs in os.walk(SRC) for f in fs}
    if missing:
        sys.exit('build.leftOut names files that do not exist: ' + ', '.join(sorted(missing)))
    for d, _, files in os.walk(SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), SRC)
            if rel in left_out:
                continue
            os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(SRC, rel), os.path.join(dest, rel))
    for d, _, files in os.walk(STUBS):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), STUBS)
            os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(STUBS, rel), os.path.join(dest, rel))


def unpack_jar(data, classes=CLASSES):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.namelist():
            if entry.endswith('/') or entry.startswith('META-INF/') or entry.endswith('module-info.class'):
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(jar.read(entry))


def unpack_aars(aars=AARS, classes=CLASSES):
    """Returns [(package, unpacked dir)] of every AAR in aars, whose classes go to classes."""
    libs = []
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not name.endswith('.aar'):
            continue
        out = os.path.join(UNPACKED, name[:-4])
        if not os.path.isdir(out):
            tmp = out + '.tmp'
            shutil.rmtree(tmp, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(aars, name)) as aar:
                aar.extractall(tmp)
            jars = [os.path.join(tmp, 'classes.jar')]
            if os.path.isdir(os.path.join(tmp, 'libs')):
                jars += [os.path.join(tmp, 'libs', j) for j in sorted(os.listdir(os.path.join(tmp, 'libs')))
                         if j.endswith('.jar')]
            for jar in jars:
                if os.path.isfile(jar):
                    unpack_jar(jar, classes)
            os.rename(tmp, out)
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        libs.append((package, out))
    return libs


def api_level(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return int(m.group(1)) if m else 0


def fix_res(src, dest):
    """Copies a library's res into dest in the forms that aapt 1 reads."""
    shutil.rmtree(dest, ignore_errors=True)
    os.makedirs(dest)
    texts = {}
    for folder in sorted(os.listdir(src)):
        if api_level(folder) > MAX_API:
            continue
        for f in sorted(os.listdir(os.path.join(src, folder))):
            path = os.path.join(folder, f)
            with open(os.path.join(src, path), 'rb') as fh:
                texts[path] = fh.read()
    macros = {}
    for path, data in texts.items():
        if path.startswith('values') and b'<macro' in data:
            text = data.decode('utf-8')
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
            texts[path] = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text).encode('utf-8')
    def inline(m):
        value = macros[m.group(1)]
        return re.sub(r'@macro/([\w.]+)', inline, value)
    for path, data in texts.items():
        if not path.endswith('.xml'):
            continue
        text = data.decode('utf-8')
        text = re.sub(r'@macro/([\w.]+)', inline, text)
        text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
        if path.startswith('values'):
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                          r'<item type="dimen" name="\1">\2</item>', text)
            text = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', fix_styleable, text,
                          flags=re.S)
        else:
            text = re.sub(r'"@id/', '"@+id/', text)
        texts[path] = text.encode('utf-8')
    for path, data in texts.items():
        os.makedirs(os.path.join(dest, os.path.dirname(path)), exist_ok=True)
        with open(os.path.join(dest, path), 'wb') as fh:
            fh.write(data)


def fix_styleable(m):
    seen = set()
    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        if name == 'android:lStar':
            return '<attr name="lStar"/>'
        if name.startswith('android:'):
            return '<attr name="%s"/>' % name
        return a.group(0)
    return re.sub(r'<attr\b[^>]*?/>', attr, m.group(0))


def read_symbols(path):
    """R.txt lines keyed by (type, name)."""
    symbols = {}
    with open(path, encoding='utf-8') as f:
        for line in f:
            parts = line.split(' ', 3)
            if len(parts) == 4:
                symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_r(package, names, symbols):
    classes = {}
    for kind, name in names:
        value = symbols.get((kind, name)) or symbols.get((kind, name.replace('_android_lStar', '_lStar')))
        if value:
            classes.setdefault(kind, []).append((name, value))
    out = os.path.join(GEN, *package.split('.'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w', encoding='utf-8') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for kind in sorted(classes):
            f.write('  public static final class %s {\n' % kind)
            for name, (jtype, value) in classes[kind]:
                f.write('    public static %s %s = %s;\n' % (jtype, name, value.replace('{', 'new int[] {')))
            f.write('  }\n')
        f.write('}\n')


def resources(libs):
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    res_dirs = [RES]
    for package, out in libs:
        if os.path.isdir(os.path.join(out, 'res')):
            fixed = os.path.join(out, 'res-aapt')
            fix_res(os.path.join(out, 'res'), fixed)
            res_dirs.append(fixed)
    symbols_dir = os.path.join(TARGET, 'r-symbols')
    os.makedirs(symbols_dir, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-F', APK, '-J', GEN, '--output-text-symbols', symbols_dir]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(symbols_dir, 'R.txt'))
    for package, out in libs:
        rtxt = os.path.join(out, 'R.txt')
        if os.path.isfile(rtxt) and package != 'de.talbelor':
            write_r(package, read_symbols(rtxt).keys(), symbols)


def test_config():
    out = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'test_config.properties'), 'w', encoding='utf-8') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\n' % (MANIFEST, APK))
        if os.path.isdir(ASSETS):
            f.write('android_merged_assets=%s\n' % ASSETS)


def main():
    left_out = set(sys.argv[1].split()) if len(sys.argv) > 1 else set()
    link_sources(left_out)
    os.makedirs(CLASSES, exist_ok=True)
    resources(unpack_aars())
    unpack_aars(os.path.join(TARGET, 'aar-test'), os.path.join(TARGET, 'test-classes'))
    test_config()


if __name__ == '__main__':
    main()
