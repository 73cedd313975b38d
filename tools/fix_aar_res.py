#!/usr/bin/env python3
"""Rewrites the aapt2-only constructs of unpacked AAR resources so that Debian's aapt (v1) takes them.

Usage: fix_aar_res.py <folder with one unpacked AAR per subfolder, any depth>
"""
import glob, os, re, shutil, sys

root = sys.argv[1]
# framework-res.apk is API 29: folders for later versions name framework resources that it lacks
for folder in glob.glob(os.path.join(root, "**", "res", "*-v3[0-9]*"), recursive=True):
    shutil.rmtree(folder)
files = glob.glob(os.path.join(root, "**", "res", "**", "*.xml"), recursive=True)
macros = {}
for path in files:
    if os.path.basename(os.path.dirname(path)).startswith("values"):
        with open(path, encoding="utf-8") as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
for path in files:
    with open(path, encoding="utf-8") as f:
        text = f.read()
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    new = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], new)
    if os.path.basename(os.path.dirname(path)).startswith("values"):
        # a fraction given as a dimen
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        # aapt2's short id form
        new = new.replace("<id ", '<item type="id" ')
        # a format given again for a framework attribute
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        # framework-res.apk is API 29: newer framework attributes become local ones of the same field name
        for name, fmt in (("lStar", "float"), ("fontVariationSettings", "string"), ("ttcIndex", "integer"),
                          ("dialogCornerRadius", "dimension")):
            new = new.replace('<attr name="android:%s"/>' % name, '<attr name="android_%s" format="%s"/>' % (name, fmt))
    else:
        # aapt (v1) takes a forward reference to an id only in its declaring form
        new = new.replace('"@id/', '"@+id/')
    if new != text:
        with open(path, "w", encoding="utf-8") as f:
            f.write(new)
