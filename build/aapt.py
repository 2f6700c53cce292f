#!/usr/bin/env python3
"""Compiles src/main/res (and packs src/main/assets) with Debian's aapt, keeping the first commit's resource ids.

The first commit's R gives `anim` the type id 0x01 and `attr` 0x04, but aapt always puts `attr` first
("First type is not attr!"). So aapt gets a copy of res/ whose public.xml has those two type ids
swapped, and this script swaps them back in what aapt wrote: R.java, resources.arsc and every compiled
XML file in the resource package.

  python3 build/aapt.py <build dir>   # writes <build dir>/generated-sources/r and <build dir>/resources.ap_
"""
import os, re, shutil, struct, subprocess, sys, zipfile

A, B = 0x01, 0x04  # the two type ids that trade places


def swap_type(type_id):
	return B if type_id == A else A if type_id == B else type_id


def swap_ident(ident):
	if ident >> 24 != 0x7f:
		return ident
	return (ident & 0xff00ffff) | (swap_type((ident >> 16) & 0xff) << 16)


def swap_value(buf, at):
	"""A Res_value at `at`: its data is an id when it is a reference or an attribute."""
	if buf[at + 3] in (0x01, 0x02, 0x07, 0x08):
		struct.pack_into('<I', buf, at + 4, swap_ident(struct.unpack_from('<I', buf, at + 4)[0]))


def swap_arsc(data):
	buf = bytearray(data)
	header_size = struct.unpack_from('<H', buf, 2)[0]
	at = header_size
	while at < len(buf):
		chunk_type, chunk_header, chunk_size = struct.unpack_from('<HHI', buf, at)
		if chunk_type == 0x0200:
			swap_package(buf, at, chunk_header, chunk_size)
		at += chunk_size
	return bytes(buf)


def swap_package(buf, pkg, header_size, size):
	type_strings = pkg + struct.unpack_from('<I', buf, pkg + 268)[0]
	count = struct.unpack_from('<I', buf, type_strings + 8)[0]
	offsets = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
	if count >= B:
		first, second = offsets + 4 * (A - 1), offsets + 4 * (B - 1)
		buf[first:first + 4], buf[second:second + 4] = buf[second:second + 4], buf[first:first + 4]
	chunks, at = [], pkg + header_size
	while at < pkg + size:
		chunk_type, chunk_header, chunk_size = struct.unpack_from('<HHI', buf, at)
		order = -1
		if chunk_type in (0x0201, 0x0202):
			buf[at + 8] = swap_type(buf[at + 8])
			order = buf[at + 8]
			if chunk_type == 0x0201:
				swap_entries(buf, at, chunk_header)
		chunks.append((order, bytes(buf[at:at + chunk_size])))
		at += chunk_size
	# type chunks back in the order of their ids, each typeSpec still before its types
	buf[pkg + header_size:pkg + size] = b''.join(c for _, c in sorted(chunks, key=lambda c: c[0]))


def swap_entries(buf, chunk, header_size):
	entry_count, entries_start = struct.unpack_from('<II', buf, chunk + 12)
	for i in range(entry_count):
		offset = struct.unpack_from('<I', buf, chunk + header_size + 4 * i)[0]
		if offset == 0xffffffff:
			continue
		entry = chunk + entries_start + offset
		entry_size, flags = struct.unpack_from('<HH', buf, entry)
		if flags & 0x0001:  # a bag: parent, then name/value pairs
			parent, pairs = struct.unpack_from('<II', buf, entry + 8)
			struct.pack_into('<I', buf, entry + 8, swap_ident(parent))
			for p in range(pairs):
				pair = entry + entry_size + 12 * p
				struct.pack_into('<I', buf, pair, swap_ident(struct.unpack_from('<I', buf, pair)[0]))
				swap_value(buf, pair + 4)
		else:
			swap_value(buf, entry + entry_size)


def swap_xml(data):
	buf = bytearray(data)
	at = struct.unpack_from('<H', buf, 2)[0]
	while at < len(buf):
		chunk_type, chunk_header, chunk_size = struct.unpack_from('<HHI', buf, at)
		if chunk_type == 0x0180:  # resource map: the ids of attribute names
			for p in range(at + chunk_header, at + chunk_size, 4):
				struct.pack_into('<I', buf, p, swap_ident(struct.unpack_from('<I', buf, p)[0]))
		elif chunk_type == 0x0102:  # start element: typed attribute values
			ext = at + chunk_header
			start, attr_size, attr_count = struct.unpack_from('<HHH', buf, ext + 8)
			for n in range(attr_count):
				swap_value(buf, ext + start + attr_size * n + 12)
		elif chunk_type == 0x0104:  # text
			swap_value(buf, at + chunk_header + 4)
		at += chunk_size
	return bytes(buf)


def main(build_dir):
	res = os.path.join(build_dir, 'res-aapt')
	gen = os.path.join(build_dir, 'generated-sources', 'r')
	apk = os.path.join(build_dir, 'resources.ap_')
	shutil.rmtree(res, ignore_errors=True)
	shutil.copytree('src/main/res', res)
	public = os.path.join(res, 'values', 'public.xml')
	if os.path.exists(public):
		text = open(public, encoding='utf-8').read()
		text = re.sub(r'id="0x([0-9a-fA-F]{8})"', lambda m: 'id="0x%08x"' % swap_ident(int(m.group(1), 16)), text)
		open(public, 'w', encoding='utf-8').write(text)
	os.makedirs(gen, exist_ok=True)
	subprocess.check_call(['aapt', 'package', '-f', '-m', '-J', gen, '-S', res, '-A', 'src/main/assets', '-M', 'src/main/AndroidManifest.xml',
			'-I', '/usr/share/android-framework-res/framework-res.apk', '-F', apk])
	r_java = os.path.join(gen, 'net', 'pelvador', 'R.java')
	text = open(r_java, encoding='utf-8').read()
	text = re.sub(r'0x7f([0-9a-fA-F]{2})([0-9a-fA-F]{4})',
			lambda m: '0x7f%02x%s' % (swap_type(int(m.group(1), 16)), m.group(2)), text)
	open(r_java, 'w', encoding='utf-8').write(text)
	with zipfile.ZipFile(apk) as old:
		items = [(info, old.read(info.filename)) for info in old.infolist()]
	with zipfile.ZipFile(apk + '.tmp', 'w') as new:
		for info, data in items:
			if info.filename == 'resources.arsc':
				data = swap_arsc(data)
			elif len(data) >= 8 and struct.unpack_from('<H', data, 0)[0] == 0x0003:
				data = swap_xml(data)
			new.writestr(info, data)
	os.replace(apk + '.tmp', apk)


if __name__ == '__main__':
	main(sys.argv[1] if len(sys.argv) > 1 else 'target')
