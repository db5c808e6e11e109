#!/usr/bin/env python3
"""Stand-in for the app's own server, which can't be had: a small working replacement.

It answers every address in NetConst on loopback, in the envelope the app reads
({"code": "0", "msg": ..., "data": ...}; code "100" for a token it does not know), keeps its data
in memory, and takes its templates from data.json beside it. Sign-in, video rendering, blessing
writing and billing are plain stand-ins: a WeChat code is taken as the user's identity, a video
is the template's clip, a blessing is composed from the words sent, and no payment is confirmed.

    python3 stubs/server.py [port]      (default 18080; port 0 picks a free one)
"""
import hashlib, json, mimetypes, os, re, secrets, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
lock = threading.Lock()
users, tokens, identities = {}, {}, {}   # bid -> user, token -> bid, WeChat code -> bid
works, blessings, orders, feedback, uploads = {}, {}, [], [], {}


def envelope(data=None, code='0', msg='ok'):
    return {'code': code, 'msg': msg, 'data': data if data is not None else {}}


def page(items, params):
    number, size = int(params.get('pageno') or 1), int(params.get('pagesize') or 10)
    return items[(number - 1) * size:number * size]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def address(self, path):
        return 'http://%s/%s' % (self.headers['Host'], path)

    def reply(self, status, body, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urlparse(self.path).path.lstrip('/')
        if path.startswith('agreement/'):
            title = SEED['agreements'].get(path[len('agreement/'):-len('.html')])
            if title:
                html = '<html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>' % (title, title, SEED['agreement_text'])
                return self.reply(200, html.encode('utf-8'), 'text/html; charset=utf-8')
        if path.startswith('files/'):
            name = os.path.basename(path)
            data = uploads.get(name)
            if data is None and os.path.isfile(os.path.join(HERE, 'files', name)):
                data = open(os.path.join(HERE, 'files', name), 'rb').read()
            if data is not None:
                return self.reply(200, data, mimetypes.guess_type(name)[0] or 'application/octet-stream')
        self.reply(404, b'not found', 'text/plain')

    def do_POST(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        kind = self.headers.get('Content-Type', '')
        if kind.startswith('multipart/form-data'):
            params = multipart(body, kind)
        elif body:
            params = json.loads(body.decode('utf-8'))
        else:
            params = {}
        params.update({k: v[0] for k, v in parse_qs(url.query).items()})
        route = ROUTES.get(url.path.lstrip('/'))
        if route is None:
            return self.reply(404, b'not found', 'text/plain')
        with lock:
            answer = route(self, params)
        self.reply(200, json.dumps(answer, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')


def multipart(body, kind):
    boundary = re.search(r'boundary=(.+)', kind).group(1).strip('"').encode()
    fields = {}
    for part in body.split(b'--' + boundary)[1:-1]:
        head, _, value = part.strip(b'\r\n').partition(b'\r\n\r\n')
        name = re.search(rb'name="([^"]*)"', head).group(1).decode()
        filename = re.search(rb'filename="([^"]*)"', head)
        fields[name] = {'filename': filename.group(1).decode(), 'data': value} if filename else value.decode('utf-8')
    return fields


def signed_in(route):
    def check(handler, params):
        bid = tokens.get(params.get('token') or '')
        if bid is None:
            return envelope(code='100', msg='登录已失效，请重新登录')
        return route(handler, params, users[bid])
    return check


def wx_login(handler, params):
    code = params.get('code') or ''
    if not code:
        return envelope(code='1', msg='授权失败')
    bid = identities.get(code)
    if bid is None:
        bid = str(100001 + len(users))
        users[bid] = {'bid': bid, 'nickname': '微信用户' + bid[-4:], 'cover': '', 'sex': '', 'area': '', 'viptype': 'common'}
        identities[code] = bid
    token = secrets.token_hex(16)
    tokens[token] = bid
    return envelope({'token': token})


@signed_in
def user_info(handler, params, user):
    return envelope({'userinfo': user})


@signed_in
def user_update(handler, params, user):
    for field in ('nickname', 'sex', 'area'):
        if field in params:
            if not str(params[field]).strip():
                return envelope(code='1', msg='内容不能为空')
            user[field] = params[field]
    return envelope({'userinfo': user})


def template_list(handler, params):
    if params.get('token') and params['token'] not in tokens:
        return envelope(code='100', msg='登录已失效，请重新登录')
    items = [dict(t, cover_image=handler.address(t['cover_image']), video_url=handler.address(t['video_url'])) for t in SEED['templates']]
    return envelope({'list': page(items, params)})


@signed_in
def upload(handler, params, user):
    file = params.get('file')
    if not isinstance(file, dict) or not file['data']:
        return envelope(code='1', msg='请选择图片')
    name = '%s_%s' % (secrets.token_hex(6), os.path.basename(file['filename']))
    uploads[name] = file['data']
    return envelope({'fileurl': handler.address('files/' + name)})


@signed_in
def make_video(handler, params, user):
    mine = works.setdefault(user['bid'], [])
    if user['viptype'] == 'common' and mine:
        return envelope(code='20', msg='免费次数已用完，开通会员后可继续制作')
    template = next((t for t in SEED['templates'] if t['bgvideo_id'] == params.get('bgvideo_id')), SEED['templates'][0])
    clip = handler.address(template['video_url'])
    mine.insert(0, {'title': template['title'], 'status': '1', 'video_cover': params.get('videoimg') or handler.address(template['cover_image']),
                    'video_url': clip, 'wvideo_url': clip, 'listed': False})
    return envelope(msg='提交成功，视频生成中')


@signed_in
def work_list(handler, params, user):
    items = page(works.get(user['bid'], []), params)
    for work in items:   # rendering stand-in: a work listed once as "1" is done from the next listing on
        if work['status'] == '1' and work['listed']:
            work['status'] = '2'
    answer = [{k: v for k, v in w.items() if k != 'listed'} for w in items]
    for work in items:
        work['listed'] = True
    return envelope({'list': answer})


@signed_in
def make_blessing(handler, params, user):
    category, words = (params.get('category') or '').strip(), (params.get('content') or '').strip()
    if not category or not words:
        return envelope(code='1', msg='请选择类型并填写祝福内容')
    text = '值此%s之际，%s。衷心祝愿您身体健康，工作顺利，万事如意！' % (category, words)
    blessings.setdefault(user['bid'], []).insert(0, {'content': text, 'addtime': time.strftime('%Y-%m-%d %H:%M:%S')})
    return envelope({'content': text})


@signed_in
def blessing_list(handler, params, user):
    return envelope({'list': page(blessings.get(user['bid'], []), params)})


@signed_in
def pay_order(handler, params, user):
    order = {'out_trade_no': '%d%04d' % (time.time() * 1000, len(orders)), 'bid': user['bid'],
             'packgeid': str(params.get('packgeid')), 'chargetype': str(params.get('chargetype')), 'paid': False}
    orders.append(order)
    price = SEED['packages'].get(order['packgeid'], '0.00')
    wx = {'appid': SEED['wx_appid'], 'partnerid': SEED['wx_partnerid'], 'prepayid': 'wx' + order['out_trade_no'],
          'noncestr': secrets.token_hex(8), 'timestamp': str(int(time.time())), 'packtab': 'Sign=WXPay'}
    wx['sign'] = hashlib.md5('&'.join('%s=%s' % kv for kv in sorted(wx.items())).encode()).hexdigest().upper()
    zfb = 'out_trade_no=%s&total_amount=%s&subject=%s' % (order['out_trade_no'], price, 'member' + order['packgeid'])
    zfb += '&sign=' + hashlib.md5(zfb.encode()).hexdigest()
    return envelope({'zfb_orderInfo': zfb, 'wx_orderInfo': wx})


@signed_in
def send_feedback(handler, params, user):
    content = (params.get('content') or '').strip()
    if not content:
        return envelope(code='1', msg='请填写反馈内容')
    feedback.append({'bid': user['bid'], 'content': content})
    return envelope(msg='提交成功')


def test_member(handler, params):
    """Only a test's own call makes a user a member: nothing here ever confirms a payment."""
    users[tokens[params['token']]]['viptype'] = params['viptype']
    return envelope()


ROUTES = {'api/login/wx': wx_login, 'api/user/info': user_info, 'api/user/update': user_update,
          'api/template/list': template_list, 'api/upload': upload, 'api/video/make': make_video,
          'api/work/list': work_list, 'api/blessing/make': make_blessing, 'api/blessing/list': blessing_list,
          'api/pay/order': pay_order, 'api/feedback': send_feedback, 'test/member': test_member}

if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 18080), Handler)
    print('stub server listening on http://127.0.0.1:%d/' % server.server_address[1], flush=True)
    server.serve_forever()
