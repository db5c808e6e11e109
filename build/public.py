"""Writes a public.xml that pins each resource the app defines to its id in the committed R.java,
so that the table aapt builds matches the R class the code was compiled with."""
import glob, os, re, sys

res, out = sys.argv[1], sys.argv[2]
r_java = open('src/main/java/com/quaratra/teacherassistant/R.java', encoding='utf-8').read()
ids = {}
for kind, body in re.findall(r'public static final class (\w+) \{(.*?)\n  \}', r_java, re.S):
    for name, value in re.findall(r'public static int (\w+) = (0x[0-9a-f]+);', body):
        ids[(kind, name)] = value

defined = set()
for path in glob.glob(os.path.join(res, '*', '*')):
    folder, file = os.path.basename(os.path.dirname(path)), os.path.basename(path)
    kind = folder.split('-')[0]
    text = open(path, encoding='utf-8').read() if file.endswith('.xml') else ''
    if kind == 'values':
        for tag, name in re.findall(r'<(string-array|string|color|style)\s+name="([^"]+)"', text):
            defined.add(('array' if tag == 'string-array' else tag, name.replace('.', '_')))
    else:
        defined.add((kind, file.split('.')[0]))
    defined.update(('id', name) for name in re.findall(r'@\+id/(\w+)', text))

os.makedirs(os.path.join(out, 'values'), exist_ok=True)
with open(os.path.join(out, 'values', 'public.xml'), 'w', encoding='utf-8') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(defined):
        if (kind, name) in ids:
            if kind == 'id':
                f.write('    <item type="id" name="%s"/>\n' % name)
            f.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, name.replace('_', '.') if kind == 'style' else name, ids[(kind, name)]))
    f.write('</resources>\n')
