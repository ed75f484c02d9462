/*
 * The block editor's page script, shared by blocks.html and blocks_fr.html: a Blockly workspace with its
 * JavaScript generator (Blockly from the npm package "blockly", fetched by the build into Blocks/blockly/).
 * The program's Java side drives it through Blockly.mainWorkspace, Blockly.Xml and the static
 * Blockly.Generator.workspaceToCode(name) of older Blockly builds, which the served package lacks: it is
 * defined here. Blockly.Xml.domToText drops the XHTML namespace, so that an empty program reads <xml></xml>.
 */
Blockly.Generator.workspaceToCode = function(name) {
  return Blockly[name].workspaceToCode(Blockly.mainWorkspace);
};

var blocksDomToText = Blockly.Xml.domToText;
Blockly.Xml.domToText = function(dom) {
  return blocksDomToText(dom).replace(/ xmlns="http:\/\/www\.w3\.org\/1999\/xhtml"/g, '');
};

// prompts (variable names, text fields) go through the app's dialog where the page runs in the editor
if (window.SmartrekBlocksMousePatchExt) {
  window.prompt = function(text, defaultText) {
    return SmartrekBlocksMousePatchExt.windowPromptOverrideLollipop(text, defaultText || '');
  };
}

var BLOCKS_TOOLBOX = '<xml>' + ['controls_if', 'logic_compare', 'logic_operation', 'logic_negate', 'logic_boolean',
    'controls_repeat_ext', 'controls_whileUntil', 'math_number', 'math_arithmetic', 'math_round', 'text', 'text_join',
    'text_print', 'variables_get', 'variables_set'].map(function(type) {
  return '<block type="' + type + '"></block>';
}).join('') + '</xml>';

Blockly.inject('blocklyDiv', {toolbox: BLOCKS_TOOLBOX, media: 'blockly/media/', trashcan: true});
