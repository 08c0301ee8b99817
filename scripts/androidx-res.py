#!/usr/bin/env python3
"""Makes the androidx AARs' res linkable beside the support library's, for the androidx screens
(EasyPermissions' AppSettingsDialogHolderActivity).

Both libraries use the same resource names (Theme.AppCompat, abc_screen_simple...) with other
contents: androidx layouts name androidx views, which androidx code casts to. So every androidx
resource is copied under the name "androidx_" + name, and references inside the androidx res (and
the --refs dirs, EasyPermissions') point at the copies; attrs, ids and declare-styleables are shared.
Attrs that the other res dirs (--defined) already define lose their formats here (aapt refuses a
second definition). After aapt, --fix-r points each androidx_ field of the androidx R files back
at its own name, so that androidx code finds its own resources.

  androidx-res.py OUT ANDROIDX_RES... --refs RES... --defined RES...
  androidx-res.py --fix-r R.java...
"""
import os
import re
import shutil
import sys
import xml.etree.ElementTree as ET

PREFIX = 'androidx_'
NOT_RENAMED = {'attr', 'id', 'declare-styleable', 'eat-comment', 'public'}
ARRAYS = {'string-array', 'integer-array', 'array'}


def values_type(element):
    if element.tag == 'item':
        return element.get('type')
    return 'array' if element.tag in ARRAYS else element.tag


def files(res):
    for folder in sorted(os.listdir(res)):
        for name in sorted(os.listdir(os.path.join(res, folder))):
            yield folder, name


def renamed_set(dirs):
    names = set()
    for res in dirs:
        for folder, name in files(res):
            if folder.split('-')[0] == 'values':
                for element in ET.parse(os.path.join(res, folder, name)).getroot():
                    if values_type(element) not in NOT_RENAMED:
                        names.add((values_type(element), element.get('name')))
            else:
                names.add((folder.split('-')[0], name.split('.')[0]))
    return names


def defined_attrs(dirs):
    attrs = set()
    for res in dirs:
        for folder, name in files(res):
            if folder.split('-')[0] == 'values':
                for attr in ET.parse(os.path.join(res, folder, name)).getroot().iter('attr'):
                    if attr.get('format') or len(attr):
                        attrs.add(attr.get('name'))
    return attrs


def rewrite_refs(text, names):
    def ref(match):
        kind, name = match.group(2), match.group(3)
        return match.group(1) + kind + '/' + (PREFIX + name if (kind, name) in names else name)
    return re.sub(r'(@\+?)(?!android:)(\w+)/([\w.]+)', ref, text)


def copy(res, out, names, attrs, rename):
    for folder, name in files(res):
        source = os.path.join(res, folder, name)
        os.makedirs(os.path.join(out, folder), exist_ok=True)
        if folder.split('-')[0] == 'values':
            root = ET.parse(source).getroot()
            for element in list(root):
                kind, own = values_type(element), element.get('name')
                if element.tag == 'attr' and own in attrs:
                    root.remove(element)
                    continue
                for attr in element.iter('attr') if element.tag == 'declare-styleable' else []:
                    if attr.get('name') in attrs:
                        attr.attrib.pop('format', None)
                        for child in list(attr):
                            attr.remove(child)
                if kind == 'style':
                    parent = element.get('parent')
                    if parent is None and '.' in own:
                        parent = own.rsplit('.', 1)[0]
                    if parent and not parent.startswith('@') and ('style', parent) in names:
                        element.set('parent', PREFIX + parent)
                    elif parent is not None:
                        element.set('parent', parent)
                if rename and kind not in NOT_RENAMED:
                    element.set('name', PREFIX + own)
            text, target = ET.tostring(root, encoding='unicode'), name
        else:
            target = (PREFIX if rename else '') + name
            if not name.endswith('.xml'):
                shutil.copyfile(source, os.path.join(out, folder, target))
                continue
            with open(source, encoding='utf-8') as f:
                text = f.read()
        with open(os.path.join(out, folder, target), 'w', encoding='utf-8') as f:
            f.write(rewrite_refs(text, names))


def inner_class(line, kind):
    match = re.match(r'\s*public static final class (\w+)', line)
    return match.group(1) if match else kind


def fix_r(path):
    with open(path, encoding='utf-8') as f:
        lines = f.read().split('\n')
    field = re.compile(r'(\s*public static final int )(\w+)(=.*)')
    own, kind = {}, None
    for line in lines:
        kind = inner_class(line, kind)
        match = field.match(line)
        if match and match.group(2).startswith(PREFIX):
            own[(kind, match.group(2)[len(PREFIX):])] = match.group(3)
    out, kind = [], None
    for line in lines:
        kind = inner_class(line, kind)
        match = field.match(line)
        if match and match.group(2).startswith(PREFIX):
            line = match.group(1) + match.group(2)[len(PREFIX):] + match.group(3)
        elif match and (kind, match.group(2)) in own:
            continue
        out.append(line)
    with open(path, 'w', encoding='utf-8') as f:
        f.write('\n'.join(out))


def main(args):
    if args[0] == '--fix-r':
        for path in args[1:]:
            fix_r(path)
        return
    out, rest = args[0], args[1:]
    androidx = rest[:rest.index('--refs')]
    refs = rest[rest.index('--refs') + 1:rest.index('--defined')]
    names = renamed_set(androidx)
    attrs = defined_attrs(rest[rest.index('--defined') + 1:])
    for i, res in enumerate(androidx + refs):
        copy(res, os.path.join(out, str(i)), names, attrs, res in androidx)
        if res in androidx:
            # attrs defined by one androidx AAR are not defined again by the next one
            attrs |= defined_attrs([res])


if __name__ == '__main__':
    main(sys.argv[1:])
