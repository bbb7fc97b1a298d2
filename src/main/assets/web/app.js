// 内置网页：对话 + 设置。对话流里纯文本进回答气泡，JSON 事件行显示成灰色小字。
const log = document.getElementById('log');
const input = document.getElementById('input');
const messages = [];   // 整段对话 [{role, content}]

function add(cls, text) {
  const el = document.createElement('div');
  el.className = cls;
  el.textContent = text;
  log.appendChild(el);
  log.scrollTop = log.scrollHeight;
  return el;
}

/** JSON 事件行 → 一句灰色说明；不是事件返回 null。 */
function describeEvent(line) {
  if (!line.startsWith('{')) return null;
  let o;
  try { o = JSON.parse(line); } catch (e) { return null; }
  if (!o || typeof o !== 'object') return null;
  if ('aim_think' in o) return '💭 ' + o.aim_think;
  if (o.aim_usage) return 'tokens: ' + (o.aim_usage.total_tokens ?? 0);
  const step = Object.values(o).find(v => v && typeof v === 'object' && 'tool' in v);
  if (step) return '⚙ ' + step.tool + ' → ' + (step.status || 'ok');
  return null;
}

/** 读 /api/chat 的回复流：onText 收正文，onEvent 收事件说明。返回全部正文。 */
async function readStream(res, onText, onEvent) {
  const reader = res.body.getReader();
  const dec = new TextDecoder();
  let text = '', tail = '';
  const flushLine = line => {
    const ev = describeEvent(line.trim());
    if (ev !== null) onEvent(ev); else { text += line + '\n'; onText(text); }
  };
  for (;;) {
    const { done, value } = await reader.read();
    if (done) break;
    tail += dec.decode(value, { stream: true });
    const lines = tail.split('\n');
    tail = lines.pop();
    lines.forEach(flushLine);
    // 未完的一行若不像 JSON，先显示出来
    if (tail && !tail.trimStart().startsWith('{')) onText(text + tail);
  }
  if (tail) flushLine(tail);
  return text.trim();
}

document.getElementById('box').addEventListener('submit', async e => {
  e.preventDefault();
  const content = input.value.trim();
  if (!content) return;
  input.value = '';
  add('msg user', content);
  messages.push({ role: 'user', content });
  const bubble = add('msg assistant', '…');
  try {
    const res = await fetch('/api/chat', {
      method: 'POST',
      headers: { 'Content-Type': 'application/json' },
      body: JSON.stringify({ messages, origin: 'page' }),
    });
    const answer = await readStream(res,
      t => { bubble.textContent = t.trim(); log.scrollTop = log.scrollHeight; },
      // 工具步骤/思考排在回答上方，用量排在下方
      ev => ev.startsWith('tokens:') ? add('event', ev)
        : log.insertBefore(Object.assign(document.createElement('div'), { className: 'event', textContent: ev }), bubble));
    if (answer) { bubble.textContent = answer; messages.push({ role: 'assistant', content: answer }); }
    else bubble.remove();
  } catch (err) {
    bubble.textContent = '请求失败：' + err.message;
  }
});

input.addEventListener('keydown', e => {
  if (e.key === 'Enter' && !e.shiftKey) { e.preventDefault(); document.getElementById('box').requestSubmit(); }
});

document.getElementById('stop').addEventListener('click', () => fetch('/api/stop', { method: 'POST' }));

// —— 设置 ——
async function loadConfig() {
  const c = await (await fetch('/api/config')).json();
  document.getElementById('base').value = c.base_url || '';
  document.getElementById('model').value = c.aim_model || '';
  document.getElementById('key').placeholder = c.apikey_set ? '已设置（留空不改）' : '未设置';
  document.getElementById('cfgNote').textContent = c.config_problem || '';
}

document.getElementById('cfg').addEventListener('submit', async e => {
  e.preventDefault();
  const body = {
    base_url: document.getElementById('base').value.trim(),
    model: document.getElementById('model').value.trim(),
  };
  const key = document.getElementById('key').value.trim();
  if (key) body.apikey = key;
  await fetch('/api/config', { method: 'POST', headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body) });
  document.getElementById('key').value = '';
  await loadConfig();
  document.getElementById('cfgNote').textContent ||= '已保存';
});

loadConfig().catch(() => {});
